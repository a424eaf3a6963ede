/*
 * Shows claim images as a photo grid with three pictures per row, and opens a claim's profile when
 * its picture is tapped. getData picks the claim request from the parent. A CompletionListActivity
 * with both a subscope type and a subscope id gets the subscope query. Any other case gets the
 * plain claim list for the scope, or for no scope. The GalleryAdapter subscribes to events when
 * getNewAdapter creates it and unsubscribes in onDestroy.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.GalleryAdapter;

import java.util.List;

public class GalleryFragment extends GTListFragment {
    
    /**
     * The same count is given to the adapter and to the base rowMultiplier, so both agree on three
     * pictures per row.
     */
    private static final int NUM_PICS_PER_ROW = 3;
    
    @Override
    protected String[] getDataProjectionArray() {
        return this.getStringArray(R.array.projection_get_claim_list_images);
    }
    
    @Override
    protected String getDefaultEmptyText() {
        return this.getString(R.string.txt_empty_claim);
    }
    
    @Override
    protected String getDefaultLoadingText() {
        return this.getString(R.string.txt_loading);
    }
    
    @Override
    protected int getDefaultItemLimit() {
        return this.getResources()
                .getInteger(R.integer.setting_itemlimit_claims_images);
    }
    
    @Override
    protected boolean getData() {
        boolean success = super.getData();
        if (success) {
            if (this.parent instanceof CompletionListActivity) {
                CompletionListActivity activity = (CompletionListActivity) this.parent;
                
                APIConnector.ListScope subscopeType = activity.getSubscopeType();
                String subscopeId = activity.getSubscopeId();
                
                // A subscope is used only when both its type and its id are non-null. In that case
                // the scope itself comes from the activity rather than from listParent.
                if (subscopeType != null && subscopeId != null) {
                    this.api.getClaimListWithSubscope(activity.getScopeType(),
                            activity.getScopeId(), subscopeType, subscopeId,
                            true);
                } else {
                    // Without a scope type, the claim list is requested with a null scope and a
                    // null id.
                    if (this.listParent.getScopeType() != null) {
                        this.api.getClaimList(this.listParent.getScopeType(),
                                this.listParent.getScopeId(), true);
                    } else {
                        this.api.getClaimList(null, null, true);
                    }
                }
            } else {
                if (this.listParent.getScopeType() != null) {
                    this.api.getClaimList(this.listParent.getScopeType(),
                            this.listParent.getScopeId(), true);
                } else {
                    this.api.getClaimList(null, null, true);
                }
            }
        }
        return success;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. A multiplier of 3 gives the base class the same per-row count
        // the adapter uses.
        this.isPhotoGallery = true;
        this.rowMultiplier = NUM_PICS_PER_ROW;
    }
    
    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> objects) {
        GalleryAdapter galleryAdapter = new GalleryAdapter(this.parent,
                R.layout.gallery_list_item,
                objects, this.getDataProjectionArray(), this, NUM_PICS_PER_ROW);
        // The subscription is paired with unsubscribeFromEvents in onDestroy.
        galleryAdapter.subscribeToEvents();
        return galleryAdapter;
    }
    
    /**
     * Row selection does nothing here, because picture taps are handled in onClick instead.
     */
    @Override
    protected void onListItemSelected(MultiMap data) {
    
    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        
        System.out.println("Tap detected!");

        if(id == R.id.imgGalleryItem) {
            // The claim ID is stored in the view's tag under key_id. A value of 0 or below is
            // ignored, while 42 opens CompletionProfileActivity with the id "42".
            final int CLAIMID = (Integer) view.getTag(R.id.key_id);
            
            if (CLAIMID <= 0)
                return;
            
            System.out.println("Tapped on claim ID: " + CLAIMID);
            
            this.gotoActivity(CompletionProfileActivity.class,
                    GTDetailActivity.generateParameterBundle(String.valueOf(CLAIMID)));
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The feed option is added only inside a CompletionListActivity.
        if (this.parent instanceof CompletionListActivity) {
            inflater.inflate(R.menu.menu_list_claim_feed, menu);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // Tells the parent to show its NORMAL fragment.
        if (id == R.id.option_feed) {
            this.parent.showFragment(CompletionListActivity.NORMAL);
            
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroy() {
        GalleryAdapter galleryAdapter = (GalleryAdapter) this.getTypedListAdapter();
        // Unsubscribing is skipped when no adapter is set.
        if (galleryAdapter != null)
            galleryAdapter.unsubscribeFromEvents();
        super.onDestroy();
    }
}
