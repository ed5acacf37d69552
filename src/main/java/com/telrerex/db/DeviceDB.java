/*
 * Loads the EnvData readings for one device through TelrerexDB into DeviceInfo objects.
 * getDeviceByDeviceId runs the query, passes the cursor to getDeviceById, then closes the helper.
 */
package com.telrerex.db;

import android.content.Context;
import android.database.Cursor;

import com.telrerex.bean.DeviceInfo;

import java.util.ArrayList;

public class DeviceDB {

    private final TelrerexDB db;
    public DeviceDB(Context context)
    {
        db = new TelrerexDB(context);
    }

    public ArrayList<DeviceInfo> getDeviceByDeviceId(
        ArrayList<DeviceInfo> deviceList, String deviceId)
    {
        Cursor cr = db.selectDevicesByDeviceId(deviceId);
        deviceList = getDeviceById(cr,deviceList);
        db.close();
        return deviceList;
    }

    /**
     * Appends one DeviceInfo per row to the given list and returns that same list, so earlier
     * entries stay. The userName column becomes the nickname, and a null cursor leaves the list
     * unchanged.
     */
    public ArrayList<DeviceInfo> getDeviceById(Cursor cr,ArrayList<DeviceInfo> deviceList ){
        if (cr != null)
        {
            while (cr.moveToNext())
            {
                DeviceInfo ed = new DeviceInfo();
                ed.setDeviceNickName(cr.getString(cr.getColumnIndex("userName")));
                ed.setDeviceId(cr.getString(cr.getColumnIndex("deviceId")));
                ed.setEnvType(cr.getInt(cr.getColumnIndex("envType")));
                ed.setDataValue(cr.getLong(cr.getColumnIndex("dataValue")));
                ed.setMeasureTime(cr.getString(cr.getColumnIndex("measureTime")));
                ed.setStatus(cr.getInt(cr.getColumnIndex("status")));
                deviceList.add(ed);
            }
            // The cursor is closed here after the last row, so callers must not reuse it.
            cr.close();
        }
        return deviceList;
    }

}
