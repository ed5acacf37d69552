/*
 * Shows the user's bound devices, one row per Device with its MAC, bind time and a type label, and
 * lets a row be unbound. Tapping a row opens a confirm dialog. On "yes", clearDeviceBindingTask
 * sends the MAC and the stored phone number through DeviceHttp off the UI thread. On success it
 * posts NOTIFY_reflash to DeviceBindingActivity's handler, and notifyDataChanged replaces the
 * shown list.
 */
package com.telrerex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.activity.DeviceBindingActivity;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Device;
import com.telrerex.http.DeviceHttp;
import com.telrerex.util.Loggers;

import java.util.ArrayList;

public class DeviceBindingListAdapter extends BaseAdapter{
    private final LayoutInflater mInflater;
    private final Context context;
    /**
     * Holder of the row being bound in the current getView call; each call reassigns it.
     */
    private HolderView holderView;
    /**
     * Only the latest unbinding task is referenced; starting another one cancels the previous one.
     */
    private clearDeviceBindingTask clearDeviceBindingTask;
    private ArrayList<Device> mylist;

    public DeviceBindingListAdapter(Context context, ArrayList<Device> mylist) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mylist = mylist;
        this.context = context;
    }

    /**
     * Replaces the backing list by reference and redraws; null shows no rows.
     */
    public void notifyDataChanged(ArrayList<Device> mylist) {
        this.mylist = mylist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mylist != null ? mylist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Device stored at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is given; its text views are looked up
        // once and kept in the tag.
        if (convertView == null) {
            holderView = new HolderView();
            convertView = mInflater.inflate(R.layout.alert_record_listitem_layout, parent, false);
            holderView.m_titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
            holderView.m_titleTxtRight = (TextView) convertView.findViewById(R.id.tvTitleRight);
            holderView.m_subTxt = (TextView) convertView.findViewById(R.id.tvTitle_subscriptions);
            convertView.setTag(holderView);
        } else {
            holderView = (HolderView) convertView.getTag();
        }
        if (mylist != null && position < mylist.size()) {
            final Device ar = mylist.get(position);
            // Device type 1 gets a fixed label; no other type writes this view.
            if(ar.getDeviceType()==1){
                holderView.m_titleTxtRight.setText("蓝牙血压计");
            }
            holderView.m_subTxt.setText(ar.getBindTime());
            holderView.m_titleTxt.setText(ar.getMac());

            // The row's click area is looked up on every bind rather than cached, and its listener
            // is replaced so that it captures this row's Device.
            RelativeLayout deviceBingdingLayout=(RelativeLayout)convertView.findViewById(R.id.select_alarm_lay);
            deviceBingdingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Loggers.e("deviceBingdingLayout", "setOnClickListener"+ar.getMac());
                    new AlertDialog.Builder(context).setTitle("确认解绑")
                            .setMessage("确定解绑设备"+ar.getMac()+"吗？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Loggers.e("************", "********************************");
                                    // cancel(true) asks the earlier task to stop, interrupting it
                                    // if it is still running; its reference is dropped before a
                                    // new task takes the MAC.
                                    if (clearDeviceBindingTask != null) {
                                        clearDeviceBindingTask.cancel(true);
                                        clearDeviceBindingTask = null;
                                    }
                                    clearDeviceBindingTask = new clearDeviceBindingTask();
                                    clearDeviceBindingTask.execute(ar.getMac());
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                }
            });
        }

        return convertView;
    }

    protected class clearDeviceBindingTask extends AsyncTask<Object, Void, String> {
        DeviceHttp mHttp;
        private CodeMsg cm;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The HTTP helper is created on the UI thread, before doInBackground needs it.
            if (mHttp == null) {
                mHttp = new DeviceHttp();
            }
        }

        @Override
        protected String doInBackground(Object... obj) {
            // The MAC passed to execute arrives as the first argument and must be a String.
            String macString=(String)obj[0];
            // The phone number comes from the "telrerex" preferences under "landed_phone". If it was
            // never stored, an empty string is sent.
            SharedPreferences cpPreferences = context.getSharedPreferences("telrerex", Context.MODE_PRIVATE);
            cm = mHttp.clearBinding(cpPreferences.getString("landed_phone",""),macString);
            // A null result means no response was parsed; it is only logged.
            if (cm == null) {
                Loggers.e("cm.getStatus() ", "cm == null     ");
            } else {
                // Status 0 means success. NOTIFY_reflash tells DeviceBindingActivity to act; the
                // adapter itself does not change mylist.
                if (cm.getStatus() == 0) {// 成功
                    Loggers.e("cm.getStatus() ", "cm.getStatus() == 0     ok");
                    DeviceBindingActivity.mHandler.sendEmptyMessage(DeviceBindingActivity.NOTIFY_reflash);
                } else {//失败
                    // Any status other than 0 is only logged, and no message reaches the activity.
                    Loggers.e("cm.getStatus() ", "cm.getStatus() == 1    fail");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is done after the request; any follow-up depends on the handler message sent
            // in doInBackground.
            super.onPostExecute(result);
        }
    }



    /**
     * Caches the three text views of a row so recycled rows skip findViewById.
     */
    class HolderView {
        private TextView m_titleTxt;
        private TextView m_titleTxtRight;
        private TextView m_subTxt;
    }
}
