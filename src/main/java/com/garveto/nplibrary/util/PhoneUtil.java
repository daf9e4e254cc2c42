/*
 * Static helpers that look up the contact name for a phone number through the contacts
 * ContentResolver, so they need permission to read contacts. The private constructor means the
 * class is used only through its static methods.
 */
package com.garveto.nplibrary.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * 手机工具
 */

public class PhoneUtil {
    private PhoneUtil() {

    }

    /**
     * 获取 联系人 名字
     *
     * @param context
     * @param number
     * @return
     */
    public static String getDisplayNameByNumber(Context context, String number) {
        String ret = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // appendPath encodes the number as a path segment, and the PhoneLookup filter lets the
            // contacts provider match differently formatted versions of the number.
            Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(number).build();
            String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            cursor = cr.query(uri, projection, null, null, null);
            if (cursor != null) {
                // Only the first matching row is read; when there is no row, null is returned.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    ret = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any failure, including a SecurityException when contacts cannot be read, is printed,
            // and null is returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor whether the lookup succeeded or threw.
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 查询获取  联系人  名字
     *
     * @param context
     * @param number
     * @return
     */
    public static String queryContacts(Context context, String number) {
        //在系统联系人中查找该号码
        Uri personUri = Uri.parse("content://com.android.contacts/data/phones/" + number);
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(personUri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
        // Each matching display name is written to the error log.
        while (cursor.moveToNext()) {
            String str = cursor.getString(0);
            Log.e("queryContacts", str);
        }
        cursor.close();
        return "abc";
    }

    /**
     * 通过电话号码获得数据库里储存的姓名
     *
     * @param context
     * @param Number
     * @return
     */
    public static String getContactNameByPhoneNumber(Context context, String Number) {
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        String name = null;
        // The selection is an exact text match on NUMBER, so "+1 555 0100" and "15550100" count as
        // different numbers.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // 联系人的Uri
                projection, // 查询的列
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", // 查询的条件
                new String[]{Number}, // 查询的参数
                null); // 排序方式
        // A null cursor gives a null name.
        if (cursor == null) {
            Log.d("---", "getPeople null");
            return name;
        }
        // The loop returns inside its first pass, so only the first row's name is used; with zero
        // rows the loop never runs and null is returned.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            name = cursor.getString(nameFieldColumnIndex);
            Log.e("debug_name", "name==" + name);
            cursor.close();
            return name;
        }
        cursor.close();
        return name;
    }
}
