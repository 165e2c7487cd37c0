package com.dordatia.operator.db.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig firmwareInfoDaoConfig;
    private final DaoConfig protocolsDaoConfig;
    private final DaoConfig protocolContentDaoConfig;

    private final FirmwareInfoDao firmwareInfoDao;
    private final ProtocolsDao protocolsDao;
    private final ProtocolContentDao protocolContentDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        firmwareInfoDaoConfig = daoConfigMap.get(FirmwareInfoDao.class).clone();
        firmwareInfoDaoConfig.initIdentityScope(type);

        protocolsDaoConfig = daoConfigMap.get(ProtocolsDao.class).clone();
        protocolsDaoConfig.initIdentityScope(type);

        protocolContentDaoConfig = daoConfigMap.get(ProtocolContentDao.class).clone();
        protocolContentDaoConfig.initIdentityScope(type);

        firmwareInfoDao = new FirmwareInfoDao(firmwareInfoDaoConfig, this);
        protocolsDao = new ProtocolsDao(protocolsDaoConfig, this);
        protocolContentDao = new ProtocolContentDao(protocolContentDaoConfig, this);

        registerDao(FirmwareInfo.class, firmwareInfoDao);
        registerDao(Protocols.class, protocolsDao);
        registerDao(ProtocolContent.class, protocolContentDao);
    }

    public void clear() {
        firmwareInfoDaoConfig.clearIdentityScope();
        protocolsDaoConfig.clearIdentityScope();
        protocolContentDaoConfig.clearIdentityScope();
    }

    public FirmwareInfoDao getFirmwareInfoDao() {
        return firmwareInfoDao;
    }

    public ProtocolsDao getProtocolsDao() {
        return protocolsDao;
    }

    public ProtocolContentDao getProtocolContentDao() {
        return protocolContentDao;
    }

}
