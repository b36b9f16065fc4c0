/*
 * Opens clipboard.db at schema version 2 and creates its single table, mytable, with an
 * autoincrement _id, non-null text data and non-null integers data2 and data3.
 */
package app.clipboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClipDatabaseHelper extends SQLiteOpenHelper {

	public ClipDatabaseHelper(Context context) {
		super(context, "clipboard.db", null, 2);// データベースの作成
    }

    @Override
    public void onCreate(SQLiteDatabase db) {// 初回のみによばれる
        db.execSQL("create table mytable ( _id integer primary key autoincrement, " +
			   "data text not null, " +"data2 integer not null , " + "data3 integer not null );");// テーブルの作成
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {// データベースのアップグレード
        // Any upgrade discards every stored row before the table is recreated empty.
        db.execSQL("drop table mytable;");
        onCreate(db);
    }

}
