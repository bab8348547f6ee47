/*
 * Keeps one process-wide SharedPreferences store named "JXUI_SP" and writes each change to it
 * synchronously. initSp must be called with a Context before any put, clean or remove, because
 * those use the stored editor directly. The getters call initSp again only when sp is null and a
 * context has been kept.
 */
package com.quavenia.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 用于保存一些关键的变量到本地
 */
public class JxSpUtils {

    /**
     * volatile lets the double-checked lock in getInstance hand out the instance only once it is
     * fully built.
     */
    private static volatile JxSpUtils instance;
    private Context mContext;
    private SharedPreferences sp;
    /**
     * One editor is created in initSp and reused; every write calls commit, so the change is on
     * disk before the method returns.
     */
    private SharedPreferences.Editor editor;

    public static JxSpUtils getInstance(){
        if (instance == null){
            synchronized (JxSpUtils.class){
                if (instance == null){
                    instance =new JxSpUtils();
                }
            }
        }
        return instance;
    }

    private JxSpUtils(){
    }

    public void initSp(Context context){
        mContext = context;
        sp = mContext.getSharedPreferences("JXUI_SP",Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public void clean(){
        editor.clear();
        editor.commit();
    }

    public void putInt(String key, int value){
        editor.putInt(key,value);
        editor.commit();
    }
    public int getInt(String key, int defValue){
        if (sp == null && mContext != null){
            initSp(mContext);
        }
        return sp.getInt(key,defValue);
    }

    public void putLong(String key, long value){
        editor.putLong(key,value);
        editor.commit();
    }
    public long getLong(String key, long defValue){
        if (sp == null && mContext != null){
            initSp(mContext);
        }
        return sp.getLong(key,defValue);
    }

    public void putString(String key, String value){
        // Null or empty values are skipped, so putString never overwrites or clears a stored
        // string; remove does that.
        if (!TextUtils.isEmpty(value)) {
            editor.putString(key, value);
            editor.commit();
        }
    }
    public String getString(String key, String defValue){
        if (sp == null && mContext != null){
            initSp(mContext);
        }
        return sp.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value){
        editor.putBoolean(key,value);
        editor.commit();
    }
    public boolean getBoolean(String key, boolean defValue){
        if (sp == null && mContext != null){
            initSp(mContext);
        }
        return sp.getBoolean(key,defValue);
    }

    public void remove(String key){
        editor.remove(key);
        editor.commit();
    }

}
