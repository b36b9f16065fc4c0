/*
 * Opens memo.db at schema version 2 with one table, mytable, which holds an autoincrement _id,
 * non-null text data and a non-null integer data2.
 */
package app.clipboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoDatabaseHelper extends SQLiteOpenHelper {

	public MemoDatabaseHelper(Context context) {
		super(context, "memo.db", null, 2);// データベースの作成
    }

    @Override
    public void onCreate(SQLiteDatabase db) {// 初回のみによばれる
        db.execSQL("create table mytable ( _id integer primary key autoincrement, " +
			   "data text not null, " + "data2 integer not null);");// テーブルの作成
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {// データベースのアップグレード
        // Any upgrade drops every stored row, then recreates the table empty.
        db.execSQL("drop table mytable;");
        onCreate(db);
    }

}
