/*
 * Builds one greenDAO session over an open SQLite database that holds a DAO for each of five
 * entity types. The constructor takes a config for each DAO class from the given map, works on a
 * clone of it, and gives that clone an identity scope of the requested type. It then creates the
 * DAOs with that config and this session, and registers each DAO under its entity class. Callers
 * reach the DAOs through the getters, and can call clear() to empty the session's identity scopes.
 */
package com.privelia.android.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each config holds the identity scope that its DAO uses, which is why clear() goes through
     * these fields rather than through the DAOs.
     */
    private final DaoConfig dbGroupNotificationDaoConfig;
    private final DaoConfig dbProfileImageDaoConfig;
    private final DaoConfig dbUserDaoConfig;
    private final DaoConfig dbGroupDaoConfig;
    private final DaoConfig dbGroupToDbUserDaoConfig;

    private final DbGroupNotificationDao dbGroupNotificationDao;
    private final DbProfileImageDao dbProfileImageDao;
    private final DbUserDao dbUserDao;
    private final DbGroupDao dbGroupDao;
    private final DbGroupToDbUserDao dbGroupToDbUserDao;

    /**
     * The map must hold an entry for each of the five DAO classes; a missing entry makes get
     * return null, and the clone call then throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        dbGroupNotificationDaoConfig = daoConfigMap.get(DbGroupNotificationDao.class).clone();
        dbGroupNotificationDaoConfig.initIdentityScope(type);

        dbProfileImageDaoConfig = daoConfigMap.get(DbProfileImageDao.class).clone();
        dbProfileImageDaoConfig.initIdentityScope(type);

        dbUserDaoConfig = daoConfigMap.get(DbUserDao.class).clone();
        dbUserDaoConfig.initIdentityScope(type);

        dbGroupDaoConfig = daoConfigMap.get(DbGroupDao.class).clone();
        dbGroupDaoConfig.initIdentityScope(type);

        dbGroupToDbUserDaoConfig = daoConfigMap.get(DbGroupToDbUserDao.class).clone();
        dbGroupToDbUserDaoConfig.initIdentityScope(type);

        // DAOs are created only after every config has its identity scope, so each DAO starts with
        // the scope it will keep.
        dbGroupNotificationDao = new DbGroupNotificationDao(dbGroupNotificationDaoConfig, this);
        dbProfileImageDao = new DbProfileImageDao(dbProfileImageDaoConfig, this);
        dbUserDao = new DbUserDao(dbUserDaoConfig, this);
        dbGroupDao = new DbGroupDao(dbGroupDaoConfig, this);
        dbGroupToDbUserDao = new DbGroupToDbUserDao(dbGroupToDbUserDaoConfig, this);

        // Registration maps an entity class to its DAO, which lets the base session's generic
        // methods find the right DAO from an entity's class.
        registerDao(DbGroupNotification.class, dbGroupNotificationDao);
        registerDao(DbProfileImage.class, dbProfileImageDao);
        registerDao(DbUser.class, dbUserDao);
        registerDao(DbGroup.class, dbGroupDao);
        registerDao(DbGroupToDbUser.class, dbGroupToDbUserDao);
    }
    
    /**
     * Empties all five identity scopes, so entities loaded earlier are no longer handed back from
     * memory and the next load reads the database.
     */
    public void clear() {
        dbGroupNotificationDaoConfig.getIdentityScope().clear();
        dbProfileImageDaoConfig.getIdentityScope().clear();
        dbUserDaoConfig.getIdentityScope().clear();
        dbGroupDaoConfig.getIdentityScope().clear();
        dbGroupToDbUserDaoConfig.getIdentityScope().clear();
    }

    public DbGroupNotificationDao getDbGroupNotificationDao() {
        return dbGroupNotificationDao;
    }

    public DbProfileImageDao getDbProfileImageDao() {
        return dbProfileImageDao;
    }

    public DbUserDao getDbUserDao() {
        return dbUserDao;
    }

    public DbGroupDao getDbGroupDao() {
        return dbGroupDao;
    }

    public DbGroupToDbUserDao getDbGroupToDbUserDao() {
        return dbGroupToDbUserDao;
    }

}
