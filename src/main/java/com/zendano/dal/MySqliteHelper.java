/*
 * Opens bicycle.db through one shared helper and, on first use, creates seven tables for mileage,
 * settings, ride and track logs and login ids. getInstance builds the helper once and returns that
 * same object to every later caller. onCreate runs the table statements. onUpgrade drops five of
 * the tables and then calls onCreate again.
 */
package com.zendano.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

 public class MySqliteHelper extends SQLiteOpenHelper{
	 /**
	  * The constructor passes this name to the superclass, so every helper opens the same file.
	  */
	 private static String dbName="bicycle.db";
     private static MySqliteHelper instance = null;
    
/**
     * 根据 context,factory,version 产生一个单例的 MySqliteHelper
     * @param context
     *            应用程序上下文环境
     * @param factory
     *            用来创建 Cursor 对象,此参数可传递null，这样表示使用默认的Cursor
     * @param version
     *            指定该数据库的版本号，这样可以对数据库进行升级。
     * @return MySqliteHelper 单例
*/
    public static MySqliteHelper getInstance(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        // The arguments only take effect on the first call; later calls get the existing helper
        // even if they pass another version or factory. The outer check skips the lock once the
        // helper exists, and the inner check stops two threads that both saw null from each
        // building one.
        if (instance == null) {
            synchronized (MySqliteHelper.class) {
                if (instance == null) {
                    instance = new MySqliteHelper(context, dbName, factory, version);
                }
            }
        }
        return instance;
    }
    
	/**
	 * The name argument is ignored in favour of dbName. Because the constructor is public, callers
	 * can also build helpers outside the singleton.
	 */
	public MySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, dbName, factory, version);
	}
	 @Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses "if not exists", so running this again from onUpgrade leaves tables
		// that were not dropped, and their rows, in place.
		String sql = "create table if not exists mybicycle(id integer primary key autoincrement,km float)";
		db.execSQL(sql);

		String sql2 = "create table if not exists myset(id integer primary key autoincrement,name varchar,value integer)";
		db.execSQL(sql2);

		String sql3 = "create table if not exists mybicyclelog(id integer primary key autoincrement,date varchar,hours varchar,title varchar,time integer,nowkm float,maxspeed float,maxaltitude integer,minaltitude integer,kmlname varchar,trackstate integer)";
		db.execSQL(sql3);

		String sql4 = "create table if not exists mylogin(id integer primary key autoincrement,uid varchar)";
		db.execSQL(sql4);

		String sql5 = "create table if not exists myridelog(id integer primary key autoincrement,uid varchar,mileagetotal float,ridestate integer,activityid String,time integer,mileage float,topspeed float,avgspeed float,minaltitude integer,maxaltitude integer,kmlname varchar)";
		db.execSQL(sql5);
        //骑行记录
		String sql6="create table if not exists riderec(id integer primary key autoincrement,status integer,aid varchar,title varchar,duration integer,uid varchar,mileage float,maxspeed float,avgspeed float,minaltitude integer,maxaltitude integer,kml varchar,createtime long)";
		db.execSQL(sql6);
		//轨迹记录
		String sql7="create table if not exists trackrec(id integer primary key autoincrement,status integer,rideid integer,content varchar,imgpath varchar,thumbpath varchar,createtime long)";
		db.execSQL(sql7);
	}
    
	 @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only five tables are dropped, so riderec and trackrec keep their rows across a version
		// change, and onCreate re-adds only the dropped tables, empty.
		boolean isDbNeedUpdate = true;
		
	    String sql = "drop table if exists mybicycle";
		db.execSQL(sql);
		String sql2 = "drop table if exists myset";
		db.execSQL(sql2);
		String sql3 = "drop table if exists mybicyclelog";
		db.execSQL(sql3);
		String sql4 = "drop table if exists mylogin";
		db.execSQL(sql4);
		String sql5 = "drop table if exists myridelog";
		db.execSQL(sql5);

		if (isDbNeedUpdate) {
			onCreate(db);
		}

	}
    
}
