/*
 * Lays out achievements in rows of itemsPerRow cells. getCount turns the item count into a row
 * count. getView builds or reuses a horizontal row and fills its cells from the items at position
 * * itemsPerRow onward. bindCell sets each cell's image, name, locked overlay and id tags. Clicks
 * on either image go to the listener given to the constructor.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * Shows achievements as a grid: each list row holds itemsPerRow cells of the cell layout. An
 * achievement that is not earned yet has the locked overlay over its image.
 */
public class AchievementGridAdapter extends GTListAdapter {
	/**
	 * Key names from projection_get_reward_list, in its order; set by every constructor call.
	 */
	public static String ID;
	public static String NAME;
	public static String IMG_SML;
	public static String IMG_LRG;
	public static String EARNED;

	/**
	 * Set on both images of every cell when a row is first built.
	 */
	private View.OnClickListener onClickListener;
	private int cellLayoutResId;
	/**
	 * Cells per row. It must be above zero, since getCount divides by it, and reused rows keep the
	 * cell count they were built with.
	 */
	private int itemsPerRow;

	public AchievementGridAdapter(
		Context context,
		int cellLayoutResId,
		List<MultiMap> items,
		String[] fieldNames,
		View.OnClickListener onClickListener,
		int itemsPerRow
	) {
		super(context, cellLayoutResId, items, fieldNames);

		this.onClickListener = onClickListener;
		this.cellLayoutResId = cellLayoutResId;
		this.itemsPerRow = itemsPerRow;

		ID = fields.getNext();
		NAME = fields.getNext();
		IMG_SML = fields.getNext();
		IMG_LRG = fields.getNext();
		EARNED = fields.getNext();
	}

	/**
	 * The number of grid rows, e.g. 7 achievements at 3 a row make 3 rows.
	 */
	@Override
	public int getCount() {
		return (items.size() + itemsPerRow - 1) / itemsPerRow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		// A reused row already has its cells and their listeners, so only a new row inflates
		// itemsPerRow cells.
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			LayoutInflater inflater = LayoutInflater.from(context);
			for (int i = 0; i < itemsPerRow; i++) {
				View cell = inflater.inflate(cellLayoutResId, row, false);
				ComponentUtil.setOnClickListener(cell.findViewById(R.id.imgGridRewardItem), onClickListener);
				ComponentUtil.setOnClickListener(cell.findViewById(R.id.imgGridRewardItemLocked), onClickListener);
				row.addView(cell);
			}
		}

		for (int i = 0; i < itemsPerRow; i++) {
			// Cell i of a row holds item position * itemsPerRow + i, e.g. row 2 at 3 a row holds
			// items 6 to 8. With 7 items, the cells for 7 and 8 are hidden.
			int index = position * itemsPerRow + i;
			View cell = row.getChildAt(i);
			if (index >= items.size()) {
				// INVISIBLE rather than GONE keeps the cell's space in a short last row.
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			cell.setVisibility(View.VISIBLE);
			bindCell(cell, items.get(index));
		}

		return row;
	}

	protected void bindCell(View cell, MultiMap item) {
		// The fragment opens the achievement whose id is tagged on the pressed image.
		Integer id = item.getInt(ID);
		ImageView imgItem = (ImageView) cell.findViewById(R.id.imgGridRewardItem);
		ImageView imgLocked = (ImageView) cell.findViewById(R.id.imgGridRewardItemLocked);
		imgItem.setTag(R.id.key_id, id);
		imgLocked.setTag(R.id.key_id, id);

		// The small image is preferred, then the large; with neither, the loading placeholder is
		// shown.
		String image = !TextUtils.isEmpty(item.getString(IMG_SML)) ? item.getString(IMG_SML) : item.getString(IMG_LRG);
		if (!TextUtils.isEmpty(image)) {
			DisplayUtil.bindUrlImage(imgItem, image, R.drawable.placeholder_reward_loading, context);
		} else {
			imgItem.setImageResource(R.drawable.placeholder_reward_loading);
		}
		// The locked overlay covers the image until the achievement is earned.
		imgLocked.setVisibility(item.getBoolean(EARNED) ? View.GONE : View.VISIBLE);

		ComponentUtil.setText((TextView) cell.findViewById(R.id.txtGridRewardName), item.getString(NAME));
	}
}
