package com.zalvavik.whitelabel.component.model;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.util.ComponentUtil;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple implementation of a spinner (dropdown list) adapter. Provides support for arbitrary key
 * objects and associated String values.
 *
 * @param <E> the key object type.
 */
public class SimpleKeyValueSpinnerAdapter<E> extends BaseAdapter {

  /**
   * Context in which this adapter is used.
   */
  protected Context context;

  /**
   * Layout inflater used to construct the item views.
   */
  protected LayoutInflater vi;

  /**
   * Result of the getResources() call made on the given context
   */
  protected Resources res;

  /**
   * Class object of the key type that was used.
   */
  protected Class<E> keyClass;

  /**
   * Default spinner position for this adapter.
   */
  protected int defaultPosition;

  /**
   * Internal map of keys to retrieve ordered values from.
   */
  protected LinkedHashMap<E, String> keyValueMap;

  /**
   * Keys in map order, allowing access to them by position in the list.
   */
  protected E[] keyIndex;

  /**
   * Map of keys to corresponding positions
   */
  protected Map<E, Integer> positionMap = new HashMap<>();

  // ===========================================================================
  /**
   * Constructor.
   * @param c the context in which this adapter will be used.
   * @param m the map of keys -> Strings that will be used to populate this spinner.
   * @param keyClass the class of the key objects.
   * @param defaultPos the position returned for keys that are not in the map.
   */
  public SimpleKeyValueSpinnerAdapter(Context c, LinkedHashMap<E, String> m, Class<E> keyClass,
      int defaultPos) {
    context = c;
    defaultPosition = defaultPos;
    res = c.getResources();
    vi = LayoutInflater.from(context);
    initializeMap(m, keyClass);
  }

  /**
   * Constructor. Default position is 0
   * @param c the context in which this adapter will be used.
   * @param m the map of keys -> Strings that will be used to populate this spinner.
   * @param keyClass the class of the key objects.
   */
  public SimpleKeyValueSpinnerAdapter(Context c, LinkedHashMap<E, String> m, Class<E> keyClass) {
    this(c, m, keyClass, 0);
  }

  /*
   * Initialize the internal maps from the given entry set. Positions follow the iteration
   * order of the given map.
   */
  private void initializeMap(LinkedHashMap<E, String> m, Class<E> keyClass) {
    // Clearing first ensures positions come only from the map passed in here.
    positionMap.clear();
    // The map is kept by reference. Entries added or removed after construction are not reflected
    // in keyIndex or positionMap.
    keyValueMap = m;
    this.keyClass = keyClass;
    // A null map leaves the adapter empty: getCount returns 0 and getItemIdObj returns null.
    if (keyValueMap == null) {
      keyIndex = null;
    } else {
      @SuppressWarnings("unchecked")
      E[] ks = (E[]) Array.newInstance(keyClass, keyValueMap.size());
      int pos = 0;
      for (Map.Entry<E, String> e : keyValueMap.entrySet()) {
        E k = e.getKey();
        ks[pos] = k;
        // Each key's position matches its index in keyIndex, so getItemIdObj and getPositionFromId
        // are inverses. For example, the third entry in iteration order gets position 2.
        positionMap.put(k, pos++);
      }
      keyIndex = ks;
    }
  }


  // BaseAdapter implementation
  // ===========================================================================
  @Override
  public int getCount() {
    return (keyValueMap == null) ? 0 : keyValueMap.size();
  }

  @Override
  public Object getItem(int position) {
    if (position < 0 || keyValueMap == null || position > keyValueMap.size()) return null;
    return keyValueMap.get(getItemIdObj(position));
  }

  @Override
  public long getItemId(int position) {
    E keyObj = getItemIdObj(position);
    if (keyObj instanceof Number) {
      // Numeric keys become their own id; for example, a Long key of 42 gives the id 42.
      return ((Number) keyObj).longValue();
    } else {
      // Other keys use the character code of the first character of their string form; for
      // example, "apple" gives 97, and an empty string gives 0.
      return keyObj.toString().isEmpty() ? 0 : (long) keyObj.toString().charAt(0);
    }
  }

  /**
   * Get the key object at the given position in the list.
   * @param position the position of the selected item in the dropdown.
   * @return the key object at the given position.
   */
  public E getItemIdObj(int position) {
    if (keyIndex == null || position < 0 || position >= keyIndex.length) return null;
    return keyIndex[position];
  }

  /**
   * Get the position of the item with the given key in our dropdown (or default position if
   * the given key is not in our list).
   * @param key the key to find the position for.
   * @return the position of the item with the given key, or default position if the key isn't in
   * the dropdown.
   */
  public int getPositionFromId(E key) {
    // Checking containsKey before get avoids unboxing a null Integer for unknown keys, which fall
    // back to defaultPosition.
    if (positionMap.containsKey(key)) {
      return positionMap.get(key);
    } else {
      return defaultPosition;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Return null if the keyValueMap is not initialized
    if (keyValueMap == null || keyIndex == null) return null;

    // A recycled view is reused as-is; only its text is replaced below.
    View v = convertView;
    if (v == null) {
      // Inflated without a parent, so the layout's own fixed height comes from the item layout
      // rather than from parent layout params.
      v = vi.inflate(R.layout.simple_spinner_dropdown_item_fixed_height, null);
    }
    if (v == null) return null;

    // The item layout must contain a TextView with the id android.R.id.text1.
    TextView name = (TextView) v.findViewById(android.R.id.text1);
    ComponentUtil.setText(name, (String) getItem(position));
    return v;
  }
}
