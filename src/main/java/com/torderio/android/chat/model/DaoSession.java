/*
 * Gives each of the ten DAOs a private config and a live instance over one database. The
 * constructor copies each config from DaoMaster's map and gives the copy the requested identity
 * scope. It then builds the DAO on that copy with this session and registers the DAO by entity
 * class, so the session's generic entity calls find it. DaoManager keeps one such session for the
 * whole app, so its DAOs and caches are shared by every caller.
 */
package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds every DAO of the schema, sharing one identity scope per DAO.
 */
public class DaoSession extends AbstractDaoSession {

	/**
	 * These are per-session copies, so one session's identity scope never touches another's.
	 */
	private final DaoConfig imageDaoConfig;
	private final DaoConfig topicEntityDaoConfig;
	private final DaoConfig messageEntityDaoConfig;
	private final DaoConfig userEntityDaoConfig;
	private final DaoConfig stickerPackDaoConfig;
	private final DaoConfig stickerDaoConfig;
	private final DaoConfig notificationDaoConfig;
	private final DaoConfig notificationMessageDaoConfig;
	private final DaoConfig languageDaoConfig;
	private final DaoConfig languageStringDaoConfig;

	private final ImageDao imageDao;
	private final TopicEntityDao topicEntityDao;
	private final MessageEntityDao messageEntityDao;
	private final UserEntityDao userEntityDao;
	private final StickerPackDao stickerPackDao;
	private final StickerDao stickerDao;
	private final NotificationDao notificationDao;
	private final NotificationMessageDao notificationMessageDao;
	private final LanguageDao languageDao;
	private final LanguageStringDao languageStringDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// The config is cloned because the map belongs to DaoMaster and is reused on every
		// newSession call; the identity scope then belongs to the copy alone.
		imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
		// With IdentityScopeType.Session the DAO caches entities by key, so repeated loads return
		// one object; None would give a new object each time.
		imageDaoConfig.initIdentityScope(type);

		topicEntityDaoConfig = daoConfigMap.get(TopicEntityDao.class).clone();
		topicEntityDaoConfig.initIdentityScope(type);

		messageEntityDaoConfig = daoConfigMap.get(MessageEntityDao.class).clone();
		messageEntityDaoConfig.initIdentityScope(type);

		userEntityDaoConfig = daoConfigMap.get(UserEntityDao.class).clone();
		userEntityDaoConfig.initIdentityScope(type);

		stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
		stickerPackDaoConfig.initIdentityScope(type);

		stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
		stickerDaoConfig.initIdentityScope(type);

		notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
		notificationDaoConfig.initIdentityScope(type);

		notificationMessageDaoConfig = daoConfigMap.get(NotificationMessageDao.class).clone();
		notificationMessageDaoConfig.initIdentityScope(type);

		languageDaoConfig = daoConfigMap.get(LanguageDao.class).clone();
		languageDaoConfig.initIdentityScope(type);

		languageStringDaoConfig = daoConfigMap.get(LanguageStringDao.class).clone();
		languageStringDaoConfig.initIdentityScope(type);

		// The DAOs are built only after every config exists. Passing this lets loaded entities
		// reach other DAOs for their relations, as Notification does for its messages.
		imageDao = new ImageDao(imageDaoConfig, this);
		topicEntityDao = new TopicEntityDao(topicEntityDaoConfig, this);
		messageEntityDao = new MessageEntityDao(messageEntityDaoConfig, this);
		userEntityDao = new UserEntityDao(userEntityDaoConfig, this);
		stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
		stickerDao = new StickerDao(stickerDaoConfig, this);
		notificationDao = new NotificationDao(notificationDaoConfig, this);
		notificationMessageDao = new NotificationMessageDao(notificationMessageDaoConfig, this);
		languageDao = new LanguageDao(languageDaoConfig, this);
		languageStringDao = new LanguageStringDao(languageStringDaoConfig, this);

		// registerDao maps each entity class to its DAO. The session's generic insert, update,
		// load and delete use that map to pick the DAO for an object.
		registerDao(Image.class, imageDao);
		registerDao(TopicEntity.class, topicEntityDao);
		registerDao(MessageEntity.class, messageEntityDao);
		registerDao(UserEntity.class, userEntityDao);
		registerDao(StickerPack.class, stickerPackDao);
		registerDao(Sticker.class, stickerDao);
		registerDao(Notification.class, notificationDao);
		registerDao(NotificationMessage.class, notificationMessageDao);
		registerDao(Language.class, languageDao);
		registerDao(LanguageString.class, languageStringDao);
	}

	/**
	 * The getters return the same instances every time, so callers share them and their caches.
	 */
	public ImageDao getImageDao() {
		return imageDao;
	}

	public TopicEntityDao getTopicEntityDao() {
		return topicEntityDao;
	}

	public MessageEntityDao getMessageEntityDao() {
		return messageEntityDao;
	}

	public UserEntityDao getUserEntityDao() {
		return userEntityDao;
	}

	public StickerPackDao getStickerPackDao() {
		return stickerPackDao;
	}

	public StickerDao getStickerDao() {
		return stickerDao;
	}

	public NotificationDao getNotificationDao() {
		return notificationDao;
	}

	public NotificationMessageDao getNotificationMessageDao() {
		return notificationMessageDao;
	}

	/**
	 * The Language and LanguageString DAOs are reached only here; DaoManager wraps them in its own
	 * methods instead of exposing getters.
	 */
	public LanguageDao getLanguageDao() {
		return languageDao;
	}

	public LanguageStringDao getLanguageStringDao() {
		return languageStringDao;
	}
}
