package com.zalvavik.whitelabel.gtbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The paging rules of GTListFragment, driven by handing it pages as the server would.
 */
@RunWith(RobolectricTestRunner.class)
public class GTListFragmentPagingTest {

	/** The pages the list asked for, across instances. */
	static final List<Integer> requested = new ArrayList<>();

	public static class Host extends GTListActivity {
		final List<MultiMap> selected = new ArrayList<>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			delaySessionCheck = true;
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new Pages(), "list").commitNow();
			}
		}

		@Override
		protected void setupFragments(FragmentManager fm) {
		}

		@Override
		public void onListItemSelected(MultiMap item) throws NegligentParentException {
			selected.add(item);
		}
	}

	public static class Pages extends GTListFragment {
		@Override
		protected String[] getDataProjectionArray() {
			return new String[] {"title"};
		}

		@Override
		protected boolean useSession() {
			return false;
		}

		@Override
		protected boolean getData() {
			requested.add(api.getCurrentPage());
			return super.getData();
		}

		@Override
		protected GTListAdapter getNewAdapter(List<MultiMap> data) {
			return new GTListAdapter(getContext(), android.R.layout.simple_list_item_1, data,
					getDataProjectionArray()) {
			};
		}

		@Override
		protected void onListItemSelected(MultiMap data) {
		}
	}

	private static MultiMap page(Context context, int rows, boolean more) {
		List<MultiMap> list = new ArrayList<>();
		for (int i = 0; i < rows; i++) {
			MultiMap row = new MultiMap();
			row.putString("title", "row " + i);
			list.add(row);
		}
		MultiMap page = new MultiMap();
		page.putList(context.getString(R.string.key_list), list);
		page.putBoolean(context.getString(R.string.key_more), more);
		return page;
	}

	private static Pages show(Host host, MultiMap page) {
		Pages list = (Pages) host.getSupportFragmentManager().findFragmentByTag("list");
		list.displayData(page);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void pagesLoadInTurnAndSurviveRecreation() {
		requested.clear();
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		Host host = controller.get();
		int limit = host.getResources().getInteger(R.integer.setting_itemlimit_default);
		assertEquals(List.of(1), requested);

		// A full page asks for nothing more until the list is scrolled.
		Pages list = show(host, page(host, limit, true));
		assertEquals(List.of(1), requested);
		assertEquals(limit, list.getListAdapter().getCount());

		// After a refresh an empty page with more asks for the next page once, and a short one
		// for the page after.
		list.refresh();
		show(host, page(host, 0, true));
		show(host, page(host, 3, true));
		assertEquals(List.of(1, 1, 2, 3), requested);
		list.onListItemClick(list.getListView(), null, 3, 3); // the "see more" footer row is ignored
		list = show(host, page(host, 2, false));
		assertEquals(List.of(1, 1, 2, 3), requested);
		assertEquals(5, list.getListAdapter().getCount());

		// A tapped row goes to the host.
		list.onListItemClick(list.getListView(), null, 1, 1);
		assertEquals("row 1", host.selected.get(0).getString("title"));
		assertEquals(1, host.selected.size());

		// The rows come back after a recreation without a new request.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		list = (Pages) controller.get().getSupportFragmentManager().findFragmentByTag("list");
		assertEquals(5, list.getListAdapter().getCount());
		assertEquals(List.of(1, 1, 2, 3), requested);

		// An empty last page shows the empty text.
		list.refresh();
		list = show(controller.get(), page(host, 0, false));
		assertEquals(host.getString(R.string.txt_empty),
				((TextView) list.getListView().getEmptyView()).getText().toString());
	}

	private static void settleAtEnd(Pages list) {
		ListView rows = list.getListView();
		rows.setSelection(list.getListAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void theEndAsksForOnePageAtATimeAndABackStackListKeepsItsRows() {
		requested.clear();
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		Host host = controller.get();
		int limit = host.getResources().getInteger(R.integer.setting_itemlimit_default);
		Pages list = show(host, page(host, limit, true));

		// The scroll settling at the end twice before the next page arrives asks for it once.
		settleAtEnd(list);
		settleAtEnd(list);
		assertEquals(List.of(1, 2), requested);
		show(host, page(host, limit, true));
		settleAtEnd(list);
		assertEquals(List.of(1, 2, 3), requested);

		// A list on the back stack saves its rows when the activity is recreated and shows them
		// again when it comes back.
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment())
				.addToBackStack(null).commit();
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().getSupportFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		list = (Pages) controller.get().getSupportFragmentManager().findFragmentByTag("list");
		assertEquals(2 * limit, list.getListAdapter().getCount());
		assertEquals(List.of(1, 2, 3), requested);
	}
}
