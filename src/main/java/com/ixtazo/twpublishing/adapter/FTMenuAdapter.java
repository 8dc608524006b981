/*
 * Builds a side menu from rows appended in call order: buttons, a home row, category rows for
 * live-news packages, dividers and an empty footer. Each row is an FTMenuObject carrying its view
 * type plus either text or a package, and every add method appends the row and notifies the list.
 * getView dispatches on the row's type to a matching builder that reuses a recycled view when
 * given one. Because the list recycles views only within a type, each builder can assume the
 * convertView came from its own layout. Button and category rows report clicks by position to the
 * registered listener, and getCategoryForPosition maps a clicked position back to its package.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class FTMenuAdapter extends BaseAdapter {

    /**
     * View type IDs must stay contiguous from 0, because getViewTypeCount returns the highest one
     * plus one.
     */
    private static final int TYPE_BUTTON = 0;
    private static final int TYPE_HOME = 1;
    private static final int TYPE_CATEGORY = 2;
    private static final int TYPE_DIVIDER = 3;
    private static final int TYPE_EMPTY = 4;
    /**
     * 4 + 1 = 5 types; the list uses this count to size its recycling pools.
     */
    private static final int TYPE_MAX_COUNT = TYPE_EMPTY + 1;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<FTMenuObject> menuObjects;
    /**
     * Must be set before a button or category row is clicked, because the click handlers call it
     * without a null check.
     */
    private OnMenuAdapterListener mListener;

    public void setOnMenuAdapterListener(OnMenuAdapterListener listener){
        this.mListener = listener;
    }

    public FTMenuAdapter(Context context){
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuObjects = new ArrayList<FTMenuObject>();
    }

    public void addDividerItem(){
        FTMenuObject menuObject = new FTMenuObject(TYPE_DIVIDER);
        menuObjects.add(menuObject);
        notifyDataSetChanged();
    }

    public void addHomeItem(){
        // The home row's text is fixed to "HOME".
        FTMenuObject menuObject = new FTMenuObject(TYPE_HOME, "HOME");
        menuObjects.add(menuObject);
        notifyDataSetChanged();
    }

    public void addCategoryItem(FTLiveNewsPackage liveNewspackage){
        FTMenuObject menuObject = new FTMenuObject(TYPE_CATEGORY, liveNewspackage);
        menuObjects.add(menuObject);
        notifyDataSetChanged();
    }

    public void addButtonItem(String text){
        FTMenuObject menuObject = new FTMenuObject(TYPE_BUTTON, text);
        menuObjects.add(menuObject);
        notifyDataSetChanged();
    }

    public void addEmptyFooter(){
        FTMenuObject menuObject = new FTMenuObject(TYPE_EMPTY);
        menuObjects.add(menuObject);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return menuObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        //Unused
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        FTMenuObject menuObject = (FTMenuObject)getItem(position);
        return menuObject.getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        switch (getItemViewType(position)){
            case TYPE_BUTTON:
                result = getButtonView(position, convertView, parent);
                break;
            case TYPE_HOME:
                result = getHomeView(position, convertView, parent);
                break;
            case TYPE_CATEGORY:
                result = getCategoryView(position, convertView, parent);
                break;
            case TYPE_DIVIDER:
                result = getDividerView(position, convertView, parent);
                break;
            case TYPE_EMPTY:
                result = getEmptyFooterView(position, convertView, parent);
                break;
            default:
                // Unreachable through the five add methods, since each one uses a known type.
                throw new IllegalStateException("Invalid view type ID " + getItemViewType(position));
        }
        return result;
    }

    @Override
    public boolean isEnabled(int position) {
        // Dividers and the footer cannot be selected; all other rows can.
        if (getItemViewType(position)==TYPE_DIVIDER || getItemViewType(position)==TYPE_EMPTY){
            return false;
        }
        else {
            return true;
        }
    }

    public interface OnMenuAdapterListener{
        void onPositionClicked(int position);
    }

    private View getButtonView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView!=null)
            view = convertView;
        else {
            view = mInflater.inflate(R.layout.ft_menu_button_cell, parent, false);
        }
        FTMenuObject menuObject = (FTMenuObject)getItem(position);
        Button btn = (Button)view.findViewById(R.id.btnGreyMenu);
        btn.setText(menuObject.getText());

        Typeface tf = Typefaces.get(mContext, "fonts/Trade_Gothic_Condensed_No_18.otf");
        btn.setTypeface(tf);

        // A new listener is set on each bind so the captured position matches the row that the
        // recycled button now shows.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositionClicked(position);
            }
        });
        Resources resources = mContext.getResources();
        // The icon name is built from the lower-cased button text; for example, text "Settings"
        // gives ft_settings_icon. getIdentifier returns 0 when no such drawable exists, and a
        // recycled button then keeps whatever left icon it already had.
        int id = resources.getIdentifier("ft_" + menuObject.getText().toLowerCase() + "_icon", "drawable",
                mContext.getPackageName());
        if(id != 0) {
            Drawable drawable = resources.getDrawable(id);
            btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        return view;
    }

    private View getCategoryView(final int position, View convertView, ViewGroup parent) {
        View result;
        if (convertView!=null){
            result = convertView;
        }
        else {
            result = mInflater.inflate(R.layout.ft_menu_category_cell, parent, false);
        }
        FTMenuObject menuObject = (FTMenuObject)getItem(position);

        Button btn = (Button)result.findViewById(R.id.btnCategoryMenu);
        btn.setText(menuObject.getLiveNewspackage().getPackageName());

        Typeface tf = Typefaces.get(mContext, "fonts/Trade_Gothic_Condensed_No_18.otf");
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositionClicked(position);
            }
        });
        Resources resources = mContext.getResources();
        // The tile background name is "ft_tile_" plus the package's lower-cased image name; with
        // no match, the button keeps its existing background.
        int id = resources.getIdentifier("ft_tile_"+menuObject.getLiveNewspackage().getImageName().toLowerCase(), "drawable", mContext.getPackageName());
        if (id != 0) {
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable instead.
            if (TWUtils.hasJellyBean()) {
                btn.setBackground(resources.getDrawable(id));
            }
            else {
                btn.setBackgroundDrawable(resources.getDrawable(id));
            }
        }

        return result;
    }

    private View getEmptyFooterView(int position, View convertView, ViewGroup parent) {
        View result;
        if (convertView != null) {
            result = convertView;
        } else {
            result = mInflater.inflate(R.layout.ft_menu_empty_cell, parent, false);
        }
        return result;
    }

    /**
     * The home row gets no click listener here, unlike button and category rows.
     */
    private View getHomeView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView!=null)
            view = convertView;
        else {
            view = mInflater.inflate(R.layout.ft_menu_home_cell, parent, false);
        }
        FTMenuObject menuObject = (FTMenuObject)getItem(position);

        TextView txtMenuHome = (TextView)view.findViewById(R.id.txtMenuHome);
        txtMenuHome.setText(menuObject.getText());

        Typeface tf = Typefaces.get(mContext, "fonts/Trade_Gothic_Condensed_No_18.otf");
        txtMenuHome.setTypeface(tf);

        return view;
    }

    private View getDividerView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView!=null)
            view = convertView;
        else {
            view = mInflater.inflate(R.layout.ft_menu_divider_cell, parent, false);
        }
        return view;
    }

    /**
     * Returns null for rows not added through addCategoryItem.
     */
    public FTLiveNewsPackage getCategoryForPosition(int position) {
        return menuObjects.get(position).getLiveNewspackage();
    }

    /**
     * Immutable row record. At most one of text and liveNewspackage is set, and neither is set for
     * dividers and the footer.
     */
    private class FTMenuObject{
        private final int viewType;
        private final String text;
        private final FTLiveNewsPackage liveNewspackage;


        public FTMenuObject(int viewType) {
            this.viewType = viewType;
            text = null;
            liveNewspackage = null;
        }


        public FTMenuObject(int viewType, String text) {
            this.viewType = viewType;
            this.text = text;
            liveNewspackage = null;
        }

        public FTMenuObject(int viewType, FTLiveNewsPackage liveNewspackage) {
            this.viewType = viewType;
            text = null;
            this.liveNewspackage = liveNewspackage;
        }



        public int getViewType() {
            return viewType;
        }


        public String getText() {
            return text;
        }

        public FTLiveNewsPackage getLiveNewspackage() {
            return liveNewspackage;
        }
    }
}
