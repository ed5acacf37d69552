/*
 * Manages the SQLite database behind device readings, chat messages and alert records. It creates
 * three tables, and on a version change it drops and recreates them, losing stored rows. Each
 * method opens a readable or writable database from the helper, and methods that return a cursor
 * leave closing it to the caller. beginTransaction and endTransaction share the dbTransaction
 * field, so they must be called as a pair, begin first.
 */
package com.telrerex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrerex.bean.Chat;
import com.telrerex.bean.DeviceInfo;

public class TelrerexDB extends SQLiteOpenHelper
{

    // 版本号
    private static final int VERSIONCode = 109;
    
    // 数据库名称
    private static final String DB = "zxdb";

    /**
     * Set only by beginTransaction. endTransaction reads it, so calling endTransaction first
     * throws NullPointerException.
     */
    private SQLiteDatabase dbTransaction;
    
    // 指定数据库名称和版本号
    public TelrerexDB(Context context)
    {
        super(context, DB, null, VERSIONCode);
        
    }
    
    // 创建数据库表的监听事件
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // 执行SQL语句，创建数据库表
        String EnvData = "create table EnvData(" + "id long, " + "userName text,"
            + "deviceId text," + "envType  integer," + "dataValue long, "
            + "measureTime text, " + "status integer" + ")";
        // EnvData has no key or unique constraint. addEnvData keeps one row per deviceId by
        // deleting before it inserts.
        db.execSQL(EnvData);

        String chat = "create table chatData(" + "id long IDENTITY (1,1) PRIMARY KEY,"
            + "sendUser text," + "chatUser text," + "chatPhone text," + "userName text,"
            + "chatIconUrl text," + "type integer," + "content text," + "isUpload integer,"
            + "isRead integer," + "groupName text," + "createDate long" + ")";
        db.execSQL(chat);

        String alertRecordData = "create table AlertRecordData(" + "id long, "
            + "userName text," + "deviceId text," + "envType  integer," + "measureTime text, "
            + "content text," + "createDate long" + ")";
        db.execSQL(alertRecordData);
        
     
    }

    // 修改数据库表的监听事件
    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2)
    {
        // 删除旧表后重新创建
         String dbname1 = "drop table if exists EnvData";
         // Both version arguments are ignored, so every upgrade rebuilds the three tables empty
         // through onCreate.
         db.execSQL(dbname1);
         String dbname2 = "drop table if exists chatData";
         db.execSQL(dbname2);
         String dbname3 = "drop table if exists AlertRecordData";
         db.execSQL(dbname3);
         onCreate(db);
    }
    

    
    /** 开始事务 */
    public void beginTransaction()
    {
        dbTransaction = this.getWritableDatabase();
        dbTransaction.beginTransaction();
    }
    
    /** 结束事务 */
    public void endTransaction()
    {
        // The transaction is marked successful before it ends, so all work since beginTransaction
        // is committed; nothing here rolls it back.
        dbTransaction.setTransactionSuccessful();
        dbTransaction.endTransaction();
    }
   
    public int updateChat_upload(Chat ct)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches by exact timestamp: a createDate of 1500 gives the clause createDate=1500, so
        // every message with that value gets the new isUpload. Returns the count of changed rows.
        String where = "createDate=" + ct.getCreateDate();
        ContentValues cv = new ContentValues();
        cv.put("isUpload", ct.getIsUpload());
        return db.update("chatData", cv, where, null);
    }

    public int updateChat_IsRead(Chat ct)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Sets isRead on every row for this chatPhone, whatever userName owns it, and returns how
        // many rows changed.
        String where = "chatPhone=?";
        String[] whereValue = {String.valueOf(ct.getChatPhone())};
        ContentValues cv = new ContentValues();
        cv.put("isRead", ct.getIsRead());
        return db.update("chatData", cv, where, whereValue);
    }
    
    public int selectNotReadCountByChatUser(String phone)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts the unread rows (isRead = 0) whose userName equals the argument.
        String sql = "select count(1) from chatData where userName = ?"
            + " and isRead = 0";
        Cursor cr = db.rawQuery(sql, new String[] {String.valueOf(phone)});
        // A count query returns exactly one row, so one move puts the cursor on the value in
        // column 0.
        cr.moveToNext();
        return cr.getInt(0);
    }
    
    public void deleteChat(Chat ed)
    {   
        if (ed != null)
        {
            // 获得数据库链接
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes the whole conversation for one chatPhone and userName. A null chat deletes
            // nothing.
            String where = "chatPhone=? and userName=?";
            String[] whereValue = {
                String.valueOf(ed.getChatPhone()), String.valueOf(ed.getUserName())};
            // 删除操作
            db.delete("chatData", where, whereValue);
        }
    }
    
    public Cursor selectChatByChatUser(Chat chat)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "";
        String[] args;
        
        // chatPhone must be non-null. A phone starting with k selects its rows whose sendUser
        // matches a LIKE pattern, so % and _ in the value act as wildcards, plus the rows whose
        // chatUser is that phone. Any other phone matches chatPhone or sendUser, limited to this
        // userName. Both results are sorted oldest first.
        if(chat.getChatPhone().startsWith("k")){
            sql = "select * from chatData where (chatPhone = ?"
                + " and sendUser like ?"
                + ") or chatUser = ? order by createDate asc";
            args = new String[] {chat.getChatPhone(), String.valueOf(chat.getSendUser()),
                chat.getChatPhone()};
            
        }else{
            sql = "select * from chatData where (chatPhone = ?"
                + " or sendUser = ?"
                + ")"
                + "and userName = ?"
                + " order by createDate asc";
            args = new String[] {chat.getChatPhone(), chat.getChatPhone(),
                String.valueOf(chat.getUserName())};
        }

        return db.rawQuery(sql, args);
    }


    public Cursor selectFamilyChatRecorderByChatUser(String UserName)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "";
        // Returns one row per chatPhone for this user. SQLite picks one row of each group for the
        // other columns, and the groups are ordered by that row's createDate, newest first.
        sql = "select * from chatData where userName = ?"
                + " group by chatPhone order by createDate desc";
        return db.rawQuery(sql, new String[] {String.valueOf(UserName)});
    }
    

    /**
     * Only deviceId filters the query; userName is not used. Returns the number of matching
     * EnvData rows.
     */
    public int selectDevicesById(String userName, String deviceId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select 1 from EnvData where deviceId=?";
        Cursor cr = db.rawQuery(sql, new String[] {deviceId});
        
        int size = cr.getCount();
        cr.close();
        return size;
    }
    
    // 添加数据
    public void addEnvData(DeviceInfo ed)
    {
        if (ed != null)
        {
            // A null or empty deviceId falls back to the nickname and is written back into ed, so
            // the check, the delete and the insert all use one key. For example, nickname Kitchen
            // with no id is stored under deviceId Kitchen.
            if (ed.getDeviceId() == null || "".equals(ed.getDeviceId()))
            {
                ed.setDeviceId(ed.getDeviceNickName());
            }

            // When a row for this deviceId already exists, it is deleted first, so the new reading
            // replaces it.
            if (selectDevicesById(ed.getDeviceNickName(), ed.getDeviceId()) > 0)
            {
                deleteDevice(ed);
            }
            {

                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                // id holds the insert time in milliseconds, which is the value
                // selectDevicesByDeviceId sorts on.
                values.put("id", System.currentTimeMillis());
                values.put("userName", ed.getDeviceNickName());
                values.put("deviceId", ed.getDeviceId());
                values.put("envType", ed.getEnvType());
                values.put("dataValue", ed.getDataValue());
                values.put("measureTime", ed.getMeasureTime());
                values.put("status", ed.getStatus());
                db.insert("EnvData", null, values);
            }
        }
    }

    public int deleteDevice(DeviceInfo ed)
    {
        int count = 0;
        if (ed != null)
        {
            // Uses the same nickname fallback as addEnvData, so a device stored without an id is
            // found again by its nickname. Returns the rows deleted, or 0 when ed is null.
            if (ed.getDeviceId() == null || "".equals(ed.getDeviceId()))
            {
                ed.setDeviceId(ed.getDeviceNickName());
            }
            SQLiteDatabase db = this.getWritableDatabase();
            String where = "deviceId=?";
            String[] whereValue = {ed.getDeviceId()};
            // 删除操作
            count = db.delete("EnvData", where, whereValue);
        }
        return count;
    }

    public Cursor selectDevicesByDeviceId(String deviceId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns this device's EnvData rows in insertion order.
        String sql = "select * from EnvData where deviceId=? order by id asc";
        return db.rawQuery(sql, new String[] {deviceId});
    }

    public void addChat(Chat chat)
    {
        if (chat != null)
        {
            // id and isUpload are not set here. updateChat_upload can set isUpload afterwards,
            // matching the row by createDate.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sendUser", chat.getSendUser());
            values.put("chatUser", chat.getChatUser()); 
            values.put("chatPhone", chat.getChatPhone());
            values.put("userName", chat.getUserName());
            values.put("chatIconUrl", chat.getChatIconUrl());
            values.put("type", chat.getType());
            values.put("content", chat.getContent());
            values.put("isRead", chat.getIsRead());
            values.put("groupName", chat.getGroupName());
            values.put("createDate", chat.getCreateDate());

            db.insert("chatData", null, values);
        }
    }

}
