/*
 * Shows the user's devices as tiles, each with a square image sized from the screen width and a
 * close icon that is visible only in delete mode. A long press on a tile's content or image calls
 * showDelete, which turns delete mode on and asks the owning DeviceActivity to show its OK button.
 * dismissDelete turns the mode off. Both go through setDelete, which redraws every row so each
 * close icon matches the flag. Tapping a close icon passes that device and its position to the
 * activity's showDeleteDialog.
 */
package com.telrerex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branerel.common.util.CrashApplication;
import com.telrerex.R;
import com.telrerex.activity.DeviceActivity;
import com.telrerex.bean.Device;
import com.telrerex.view.NoTouchImageView;

import java.util.ArrayList;

/**
 * 我的设备的适配器
 */
public class MyDiviceAdapter extends BaseAdapter {

    private ViewHolder viewHolder;
    /**
     * Shared by all rows, so delete mode is either on for every tile or off for every tile.
     */
    private boolean delete = false;

    private final DeviceActivity context;

    private final LayoutInflater layoutInflater;

    private final ArrayList<Device> deviceBeans;

    /**
     * Side length in pixels of each square image, computed with integer division. For example,
     * with screenWidth 1080 on a non-large screen it is 1080/2 - 1080/7 = 540 - 154 = 386, and on
     * a large screen it is 1080/3 - 1080/5 = 360 - 216 = 144.
     */
    private final int width;
    private final int screenWidth;

    public MyDiviceAdapter(DeviceActivity context, final ArrayList<Device> deviceBeans) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.deviceBeans = deviceBeans;

        // The width is read once here, so the tile size stays fixed for the adapter's lifetime.
        screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
        if (context.isLarge()){
            width = screenWidth / 3 - screenWidth / 5;
        }else {
            width = screenWidth / 2 - screenWidth / 7;
        }
    }

    public int getCount() {
        return deviceBeans == null ? 0 : deviceBeans.size();
    }

    public Object getItem(int arg0) {
        return deviceBeans.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(final int p, View convertView, ViewGroup arg2) {

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.device_item, null);
            viewHolder.content = (RelativeLayout) convertView.findViewById(R.id.content);
            viewHolder.deviceImg = (NoTouchImageView) convertView.findViewById(R.id.deviceImg);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
            viewHolder.close = (ImageView) convertView.findViewById(R.id.close);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listeners below are set again on every bind so that the captured p and device belong
        // to the row's current item, not to the item the row was recycled from.
        final Device device = deviceBeans.get(p);

        viewHolder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (!delete) {
                    showDelete();
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        viewHolder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                context.showDeleteDialog(device, p);
            }
        });

        // Gives the image the same long-press behaviour as the content area, so pressing on either
        // one enters delete mode.
        viewHolder.deviceImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (!delete) {
                    showDelete();
                }
                return false;
            }
        });

        // Every bind forces the image to the precomputed square size, overriding whatever size the
        // layout declares.
        ViewGroup.LayoutParams params = viewHolder.deviceImg.getLayoutParams();
        params.height = width;
        params.width = width;
        viewHolder.deviceImg.setLayoutParams(params);

        // The image is loaded from the device URL by the shared application loader, using the
        // options that CrashApplication supplies.
        CrashApplication.defaultImageLoader()
                .displayImage(device.getUrl(), viewHolder.deviceImg, CrashApplication.getPeiJianImageOptions());
        viewHolder.deviceName.setText(device.getName());

        // Visibility is set on every bind because a recycled row may still carry the previous
        // mode's state.
        if (delete) {
            viewHolder.close.setVisibility(View.VISIBLE);
        } else {
            viewHolder.close.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Enters delete mode and also tells the activity to show its OK button. A long press only
     * calls this while delete mode is off.
     */
    public void showDelete() {
        setDelete(true);
        context.showOkButton();
    }

    /**
     * Leaves delete mode without changing the activity's buttons.
     */
    public void dismissDelete() {
        setDelete(false);
    }

    /**
     * Setting the flag alone would not update rows already drawn. notifyDataSetChanged rebinds
     * them so the close icons follow the new value.
     */
    private void setDelete(boolean delete) {
        this.delete = delete;
        notifyDataSetChanged();
    }

    private class ViewHolder {

        private RelativeLayout content;
        private NoTouchImageView deviceImg;
        private TextView deviceName;
        private ImageView close;
    }
}
