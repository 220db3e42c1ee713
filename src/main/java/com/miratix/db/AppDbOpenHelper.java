/*
 * Opens the greenDAO database and, when the schema version changes, hands the upgrade to
 * MigrationHelper for the account table, giving it callbacks that drop and recreate every table
 * DaoMaster knows.
 */
package com.miratix.db;

import android.content.Context;

import com.miratix.dao.AccountDao;
import com.miratix.dao.DaoMaster;

import org.greenrobot.greendao.database.Database;

/**
 * Describe: 业务数据库层面更新
 */
public class AppDbOpenHelper extends DaoMaster.OpenHelper {
    public AppDbOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not read, so every version step runs this same migration.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, AccountDao.class);
    }
}
