/*
 * Loads the album once through YamAlbumManager and shows it in a grid of square cells. It keeps
 * the tapped items in mSelectedModels, in tap order. A tap toggles one entry, rebinds all cells
 * and passes a copy of the list to the listener. Each cell takes its number from the item's place
 * in that list.
 */
package com.zennotia.media.album;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the album's photos and videos. A tap checks or unchecks an item; checked items show the
 * order in which they were checked.
 */
public class YamAlbumView extends GridView implements AdapterView.OnItemClickListener {

    /**
     * Cell edge and column width, in pixels. AUTO_FIT fits as many 240-pixel columns as the grid's
     * width allows.
     */
    private static final int ITEM_SIZE = 240;

    private final List<YamAlbumModel> mModels;
    private final List<YamAlbumModel> mSelectedModels = new ArrayList<>();
    private OnCheckedChangedListener mListener = null;

    public YamAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The album is read only here, so files added later show only in a newly made view.
        mModels = YamAlbumManager.getInstance().getMedia(context);
        setNumColumns(AUTO_FIT);
        setColumnWidth(ITEM_SIZE);
        setAdapter(new AlbumAdapter());
        setOnItemClickListener(this);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    /**
     * The checked items, in the order they were checked.
     */
    public List<YamAlbumModel> getSelectedModels() {
        // Returns a copy, so a caller or listener that changes it leaves the checked set as it is.
        return new ArrayList<>(mSelectedModels);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        YamAlbumModel model = mModels.get(position);
        // remove returns false for an unchecked item, which is then appended last in order.
        // Matching is by instance, since YamAlbumModel keeps Object's equals. All cells are
        // rebound because unchecking renumbers the rest: unchecking the first of three checked
        // items makes the others 1 and 2.
        if (!mSelectedModels.remove(model)) {
            mSelectedModels.add(model);
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        if (mListener != null) {
            mListener.onChanged(getSelectedModels());
        }
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public Object getItem(int position) {
            return mModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already holds the image at child 0 and the mark at child 1, the
            // order in which the branch below adds them.
            FrameLayout item = (FrameLayout) convertView;
            if (item == null) {
                item = new FrameLayout(getContext());
                item.setLayoutParams(new LayoutParams(ITEM_SIZE, ITEM_SIZE));
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                item.addView(image, new FrameLayout.LayoutParams(ITEM_SIZE, ITEM_SIZE));
                TextView mark = new TextView(getContext());
                mark.setTextColor(Color.WHITE);
                mark.setPadding(8, 4, 8, 4);
                item.addView(mark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
            }
            YamAlbumModel model = mModels.get(position);
            ImageView image = (ImageView) item.getChildAt(0);
            TextView mark = (TextView) item.getChildAt(1);
            // The null bitmap clears a photo that a recycled cell may still show.
            if (model.getType() == 2) {
                image.setImageBitmap(null);
                image.setBackgroundColor(Color.DKGRAY);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                image.setImageBitmap(BitmapFactory.decodeFile(model.getPath(), options));
            }
            // indexOf gives -1 for an unchecked item, so order is 0 there and 1, 2, ... for the
            // first, second, ... checked item.
            int order = mSelectedModels.indexOf(model) + 1;
            String type = model.getType() == 2 ? "视频" : "";
            // trim drops the leading space for a checked photo, so it shows just its number. A
            // checked video shows the video label and then its number. An unchecked photo shows
            // nothing.
            mark.setText(order > 0 ? (type + " " + order).trim() : type);
            mark.setBackgroundColor(order > 0 ? Color.rgb(255, 102, 0) : Color.TRANSPARENT);
            return item;
        }
    }

    public interface OnCheckedChangedListener {
        void onChanged(List<YamAlbumModel> checks);
    }
}
