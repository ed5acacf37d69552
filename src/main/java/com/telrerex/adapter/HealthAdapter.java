/*
 * Shows health Record entries as gallery pages with a photo, a name, blood pressure, pulse, weight
 * and a page counter. A record id of -1 stands for a page that offers to add a record. Photos load
 * through the shared Universal Image Loader from CrashApplication, with a fallback head image.
 * notifyNibpDataChange writes a new blood-pressure reading into the matching record and redraws
 * the gallery. GetIndexByArchivesId finds a record's position from its id. DownlodPicTask decodes
 * a bitmap directly and stores it on the Record.
 */
package com.telrerex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.branerel.common.util.CrashApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telrerex.R;
import com.telrerex.bean.Record;
import com.telrerex.http.ImageDownload;
import com.telrerex.view.NoTouchImageView;
import com.telrerex.view.NoTouchRelativeLayout;
import com.telrerex.view.NoTouchTextView;

import java.util.ArrayList;

public class HealthAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private ArrayList<Record> mylist;

    private final Context context;
    private final DisplayImageOptions options;
    private HolderView holderView;
    private DownlodPicTask downlodPicTask;
    private ImageDownload imgdown;

    public HealthAdapter(Context con, ArrayList<Record> mList) {
        this.mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mylist = mList;
        this.context = con;
        // The same head image is shown while loading, for an empty URI and when loading fails.
        // Memory and disk caching avoid fetching again on each bind, and EXIF data is taken into
        // account.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.zhuxiaoxin_head).showImageForEmptyUri(R.drawable.zhuxiaoxin_head)
                .showImageOnFail(R.drawable.zhuxiaoxin_head).showImageOnLoading(R.drawable.zhuxiaoxin_head)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    public void notifyDataChanged(ArrayList<Record> mList) {
        this.mylist = mList;
        notifyDataSetChanged();
    }

    /**
     * Records are matched by comparing the id as a decimal string, so recId must have that form.
     * Only the first match is updated, every value is stored as a string, and mylist must not be
     * null.
     */
    public void notifyNibpDataChange(String recId, long systolic, long diastoic, long pr, long resultTime, long cuffValue) {
        for (Record r : mylist) {
            String id = String.valueOf(r.getRecordId());
            if (id.equals(recId)) {
                r.setLastedSystolic(String.valueOf(systolic));
                r.setLastedDiastoic(String.valueOf(diastoic));
                r.setLastedPr(String.valueOf(pr));
                r.setLastNibpTime(String.valueOf(resultTime));
                // getView shows this cuff value in place of a reading when the diastolic value is
                // "-1".
                r.SetCuffValue(String.valueOf(cuffValue));
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns the position of the record with the given id, or -1 if none matches.
     */
    public int GetIndexByArchivesId(String recId) {
        // Starts at -1 so that the count after each increment equals the record's position. A
        // match on the third record returns 2.
        int index = -1;
        for (Record r : mylist) {
            index++;
            String id = String.valueOf(r.getRecordId());
            if (recId.equals(id)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mylist != null ? mylist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holderView = new HolderView();
            // Inflated without a parent, so the root's layout attributes are not resolved against
            // the gallery.
            convertView = mInflater.inflate(R.layout.health_gallery_item, null);
            holderView.hotimg = (NoTouchImageView) convertView.findViewById(R.id.hotimg);
            holderView.famliyNameTxt = (NoTouchTextView) convertView.findViewById(R.id.famliyNameTxt);
            holderView.xueyatxt = (NoTouchTextView) convertView.findViewById(R.id.xueyatxt);
            holderView.xinlvNumTxt = (NoTouchTextView) convertView.findViewById(R.id.xinlvNumTxt);
            holderView.tizhongNumTxt = (NoTouchTextView) convertView.findViewById(R.id.tizhongNumTxt);
            holderView.pagePositionTxt = (NoTouchTextView) convertView.findViewById(R.id.pagePositionTxt);
            holderView.healthToAddLayout = (RelativeLayout) convertView.findViewById(R.id.healthToAddLayout);
            holderView.healthLayout = (NoTouchRelativeLayout) convertView.findViewById(R.id.healthLayout);
            convertView.setTag(holderView);
        } else {
            holderView = (HolderView) convertView.getTag();
        }
        if (mylist != null && position < mylist.size()) {
            Record rd = mylist.get(position);
            // The counter starts at 1. Position 0 of five records reads "1/5".
            holderView.pagePositionTxt.setText("" + (position + 1) + "/" + mylist.size());
            // Every page loads its photo, including the add page.
            CrashApplication.defaultImageLoader().displayImage(rd.getPic(), holderView.hotimg, options);
            // On the add page, only the add layout is visible and no name or readings are bound.
            if (rd.getRecordId() == -1) {
                holderView.healthToAddLayout.setVisibility(View.VISIBLE);
                holderView.healthLayout.setVisibility(View.GONE);
                holderView.healthToAddLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                holderView.healthToAddLayout.setVisibility(View.GONE);
                holderView.healthLayout.setVisibility(View.VISIBLE);
                holderView.famliyNameTxt.setText(rd.getRecordName());
                // A diastolic value of "-1" shows the cuff value and blanks the pulse. Otherwise,
                // "0" for both pressures shows "-/-", and values of 120 and 80 show "120/80".
                if (rd.getLastedDiastoic().equals("-1")) {
                	holderView.xueyatxt.setText(rd.GetCuffValue());
                    holderView.xinlvNumTxt.setText("");
                } else {
                    {
                        if ("0".equals(rd.getLastedSystolic()) && "0".equals(rd.getLastedDiastoic())) {
                            holderView.xueyatxt.setText("-/-");
                        } else {
                            holderView.xueyatxt.setText(rd.getLastedSystolic() + "/" + rd.getLastedDiastoic());
                        }

                        // A pulse of "0" shows "--" in place of a number.
                        if ("0".equals(rd.getLastedPr())) {
                            holderView.xinlvNumTxt.setText("--");
                        } else {
                            holderView.xinlvNumTxt.setText(rd.getLastedPr());
                        }
                    }
                }
                // The weight always gets a fixed " kg" suffix.
                holderView.tizhongNumTxt.setText(rd.getLastedWeight() + " kg");
            }

        }
        return convertView;
    }

    class HolderView {
        private NoTouchImageView hotimg;
        NoTouchTextView famliyNameTxt;
        NoTouchTextView tizhongNumTxt;
        private NoTouchTextView xueyatxt;
        private NoTouchTextView xinlvNumTxt;
        private NoTouchTextView pagePositionTxt;

        RelativeLayout healthToAddLayout;
        NoTouchRelativeLayout healthLayout;
    }

    protected class DownlodPicTask extends AsyncTask<Record, Void, String> {
        Bitmap bitmap;
        /**
         * Decoded once for each task, when the task is constructed, on the thread that creates it.
         */
        Bitmap bitmapDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.zhuxiaoxin_head);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Record... obj) {
            // An empty or missing URL stores the default head. A URL that is the literal text
            // "null" is still fetched, but the default head is stored instead of the result.
            if (obj[0].getPic() != null && !"".equals(obj[0].getPic())) {

                if (imgdown == null) {
                    imgdown = new ImageDownload();
                }
                bitmap = imgdown.getBitMapFromUrl(obj[0].getPic(), "");
                if (!obj[0].getPic().equals("null")) {
                    obj[0].setBm(bitmap);
                } else {
                    obj[0].setBm(bitmapDefault);
                }
            } else {
                obj[0].setBm(bitmapDefault);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after the bitmap has been stored on the Record.
            notifyDataSetChanged();
        }
    }

}
