/*
 * Caches chat topics, their members, their messages and sticker packs in a local greenDAO
 * database, and refreshes recent topics from the chat web service. One lazily created instance
 * holds the DAOs taken from DaoManager, plus the preferences that supply the access token for
 * requests. Users and messages point at a topic through the topic's local row id, so most methods
 * first resolve the string topic id with getTopicEntityById and then do nothing, or return empty,
 * when the topic is not stored. Messages are mapped by their type string (text, image, sticky,
 * voice, add_user, kick_user) into MessageEntity rows, and getCachedChatHistory maps those rows
 * back into Message subclasses. syncMessages chains Bolts tasks so that each of up to ten topics
 * with the latest Time fetches its history, drops its status 0 rows and stores the fresh page.
 */
package com.torderio.android.chat.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.dao.query.Query;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerDao;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.TopicEntityDao;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.UserEntityDao;
import com.torderio.android.chat.model.VoiceMessage;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.utils.URIBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationManager {

  private static final String TAG = ConversationManager.class.getSimpleName();

  /**
   * Marked volatile so that the double-checked locking in getInstance never hands another thread a
   * reference to a half-built instance.
   */
  private static volatile ConversationManager defaultInstance;

  /**
   * These five DAOs are filled once by initDao during construction and are shared by every method
   * afterwards.
   */
  private TopicEntityDao topicEntityDao;
  private MessageEntityDao messageEntityDao;
  private UserEntityDao userEntityDao;
  private StickerPackDao stickerPackDao;
  private StickerDao stickerDao;
  /**
   * Holds the context passed to the first getInstance call for the whole life of the instance.
   */
  private Context context;
  /**
   * Supplies the access token that both history requests put into their URLs.
   */
  private TordeRioPreferences preferences;

  /**
   * The outer null check avoids taking the lock once the instance exists, and the inner check
   * stops two racing threads from each building one. Only the first caller's context is used, and
   * the context passed on any later call is ignored.
   */
  public static ConversationManager getInstance(Context context) {
    if (defaultInstance == null) {
      synchronized (ConversationManager.class) {
        if (defaultInstance == null) {
          defaultInstance = new ConversationManager(context);
        }
      }
    }
    return defaultInstance;
  }

  /**
   * The constructor is private, so instances can only come from getInstance; the preferences are
   * initialised before the DAOs are fetched.
   */
  private ConversationManager(Context context) {
    this.context = context;
    if (preferences == null) {
      preferences = TordeRioPreferences.getInstance().init(context);
    }
    initDao();
  }

  /**
   * Every DAO comes from the same DaoManager, so all of them work on one database.
   */
  private void initDao() {
    DaoManager daoManager = DaoManager.getInstance(context);
    this.topicEntityDao = daoManager.getTopicEntityDao();
    this.messageEntityDao = daoManager.getMessageEntityDao();
    this.userEntityDao = daoManager.getUserEntityDao();
    this.stickerPackDao = daoManager.getStickerPackDao();
    this.stickerDao = daoManager.getStickerDao();
  }

  /**
   * Save topic user list : Save user to DB
   */

  public void saveTopicUserList(String topicId, List<UserEntity> userList) {
    // Each user row is tied to the topic's local row id, not to the string topic id, so nothing is
    // saved when the topic is not cached.
    TopicEntity topicEntity = getTopicEntityById(topicId);

    if (topicEntity != null) {
      // Each user is inserted as a new row, without looking for an existing row for the same user
      // and topic.
      for (UserEntity user : userList) {
        user.setTopicId(topicEntity.getId());
        userEntityDao.insert(user);
      }
    }
  }

  /**
   * The user's row in that topic is deleted; the user's rows in other topics stay.
   */
  public void removeUser(UserEntity user, String topicId) {
    TopicEntity topicEntity = getTopicEntityById(topicId);

    if (topicEntity != null) {
      // The match needs both the user id and the topic row id, so only this topic's row is
      // removed; limit(1) with unique() returns at most one entity.
      UserEntity userEntity = userEntityDao.queryBuilder().where(UserEntityDao.Properties.UserId.eq(user.getUserId()),
          UserEntityDao.Properties.TopicId.eq(topicEntity.getId())).limit(1).unique();
      if (userEntity != null) {
        userEntityDao.delete(userEntity);
      }
    }
  }

  /**
   * get users of a topic from DB
   */
  public List<UserEntity> getTopicUserList(String topicId) {
    List<UserEntity> userList;
    TopicEntity topicEntity = getTopicEntityById(topicId);

    // When the topic is not cached, an empty list is returned instead of null, so callers can
    // iterate the result directly.
    if (topicEntity != null) {
      userList =
          userEntityDao.queryBuilder().where(UserEntityDao.Properties.TopicId.eq(topicEntity.getId()))
              .list();

    } else {
      userList = new ArrayList<UserEntity>();
    }
    return userList;
  }

  /**
   * Returns the message id of the newest sent message for the topic, chosen by timestamp rather
   * than by row order. It returns an empty string when the topic is missing or has no such
   * message.
   */
  public String getAfterMessageId(String topicId) {
    TopicEntity topicEntity = getTopicEntityById(topicId);
    if (topicEntity != null) {
      // Only rows with status 0 and a non-empty id count. add_user and kick_user rows stored
      // without an id get an empty string, so they are excluded here.
      List<MessageEntity> messageEntityList = messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.TopicId.eq(topicEntity.getId()),
          MessageEntityDao.Properties.Status.eq(0), MessageEntityDao.Properties.MessageId.notEq("")).list();
      if (messageEntityList.size() > 0) {
        // MessageComparator ranks by converted timestamp, so max yields the row with the latest
        // time. For example, with times 100, 300 and 200 it picks the row at 300.
        MessageEntity messageEntity = Collections.max(messageEntityList, new MessageComparator());
        return messageEntity.getMessageId();
      }
    }
    // The empty string tells getLatestMessagesAndNotify to skip its after-id fetch.
    return "";
  }

  /**
   * Loads one page of up to 20 cached messages, none for a topic that is not stored. Rows are
   * taken newest-first by row id and skip `offset` rows, then returned oldest-first. For example, offset 20 with 50 stored rows yields
   * rows 21 to 40 counted from the newest, in ascending order.
   */
  public List<Message> getCachedChatHistory(String topicId, int offset) {
    List<Message> messageList = new ArrayList<Message>();
    TopicEntity topicEntity = getTopicEntityById(topicId);
    if (topicEntity == null) {
      return messageList;
    }

    // Descending row id with offset and limit selects the page counted from the newest row; the
    // loop below reverses it.
    List<MessageEntity> messageEntityList =
        messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.TopicId.eq(topicEntity.getId()))
            .orderDesc(MessageEntityDao.Properties.Id)
            .offset(offset)
            .limit(20).list();

    if (messageEntityList.size() > 0) {
      Message message;
      MessageEntity messageEntity;
      int size = messageEntityList.size();
      // Walking from the last index down to zero turns the descending page into oldest-first
      // order.
      for (int i = size - 1; i >= 0; i--) {
        messageEntity = messageEntityList.get(i);
        String type = messageEntity.getType();

        if (type.equalsIgnoreCase("text")) {
          message = new TextMessage();
          ((TextMessage) message).setText(messageEntity.getText());
          // A null or empty stored colour falls back to "000000", so a text message always carries
          // a colour.
          if (TextUtils.isEmpty(messageEntity.getTextColor())) {
            ((TextMessage) message).setTextColor("000000");
          } else {
            ((TextMessage) message).setTextColor(messageEntity.getTextColor());
          }
          message.setFromUserId(messageEntity.getFromUserId());
          message.setFromAliasId(messageEntity.getFromAliasId());
          message.setFromUserName(messageEntity.getFromUserName());
          message.setType("text");
          message.setTimestamp(messageEntity.getTimestamp());
          message.setStatus(messageEntity.getStatus());
          message.setMessageId(messageEntity.getMessageId());
          messageList.add(message);

        } else if (type.equalsIgnoreCase("image")) {
          message = new ImageMessage();
          message.setFromUserId(messageEntity.getFromUserId());
          message.setFromAliasId(messageEntity.getFromAliasId());
          message.setFromUserName(messageEntity.getFromUserName());
          ((ImageMessage) message).setAttachmentId(messageEntity.getAttachmentId());
          ((ImageMessage) message).setHeight(messageEntity.getHeight());
          ((ImageMessage) message).setLocalPath(messageEntity.getAttachmentThumb());
          ((ImageMessage) message).setUrl(messageEntity.getAttachmentUrl());
          ((ImageMessage) message).setWidth(messageEntity.getWidth());
          message.setType("image");
          message.setMessageId(messageEntity.getMessageId());
          message.setTimestamp(messageEntity.getTimestamp());
          message.setStatus(messageEntity.getStatus());
          messageList.add(message);

        } else if (type.equalsIgnoreCase("sticky")) {
          message = new StickerMessage();
          message.setFromUserId(messageEntity.getFromUserId());
          message.setFromAliasId(messageEntity.getFromAliasId());
          message.setFromUserName(messageEntity.getFromUserName());
          ((StickerMessage) message).setStickerId(messageEntity.getStickerId());
          message.setType("sticky");
          message.setTimestamp(messageEntity.getTimestamp());
          message.setStatus(messageEntity.getStatus());
          message.setMessageId(messageEntity.getMessageId());
          messageList.add(message);

        } else if (type.equalsIgnoreCase("voice")) {
          message = new VoiceMessage();
          message.setFromUserId(messageEntity.getFromUserId());
          message.setFromAliasId(messageEntity.getFromAliasId());
          message.setFromUserName(messageEntity.getFromUserName());
          ((VoiceMessage) message).setAttachmentId(messageEntity.getAttachmentId());
          ((VoiceMessage) message).setUrl(messageEntity.getAttachmentUrl());
          ((VoiceMessage) message).setLength(messageEntity.getLength());
          message.setType("voice");
          message.setMessageId(messageEntity.getMessageId());
          message.setTimestamp(messageEntity.getTimestamp());
          message.setStatus(messageEntity.getStatus());
          messageList.add(message);

        } else if (type.equalsIgnoreCase("add_user")
            || type.equalsIgnoreCase("kick_user")) {
          message = new TextMessage();
          ((TextMessage) message).setText(messageEntity.getText());
          message.setType(type);
          if (messageEntity.getMessageId() != null) {
            message.setMessageId(messageEntity.getMessageId());
          }
          messageList.add(message);
        }
      }
    }
    return messageList;
  }

  /**
   * Builds a one-line preview of an incoming message from its JSON form. It returns an empty
   * string for an unknown type or a JSON error.
   */
  public static String getLastReceivedMessage(Context context,  JSONObject jsonObject) {
    JSONObject user;
    String lastMessage = "";

    try {
      // A missing type key throws JSONException, which leads straight to the catch and an empty
      // result.
      String type = jsonObject.getString("type");

      if (TextUtils.equals(type, "text")) {
        // Text messages return the body unchanged. Media types instead use from.fullname: an image
        // from fullname "Guest" gives "Guest sent an image".
        lastMessage = jsonObject.getString("text");
      } else if (TextUtils.equals(type, "image")) {
        user = jsonObject.getJSONObject("from");
        String fullName = user.getString("fullname");
        lastMessage = String.format("%s sent an image", fullName);
      } else if (TextUtils.equals(type, "voice")) {
        user = jsonObject.getJSONObject("from");
        String fullName = user.getString("fullname");
        lastMessage = String.format("%s sent a voice message", fullName);
      } else if (TextUtils.equals(type, "sticky")) {
        user = jsonObject.getJSONObject("from");
        String fullName = user.getString("fullname");
        lastMessage = String.format("%s sent a sticker", fullName);
      }
    } catch (JSONException e) {
      // The exception is only printed; lastMessage keeps whatever it held, which is "" when a key
      // is missing.
      e.printStackTrace();
    }

    return lastMessage;
  }

  /**
   * check new topic exists or not to add to DB
   */
  public TopicEntity addTopicToDB(TopicEntity topic) {
    TopicEntity topicEntity;

    // Existence is decided by the string topic id, not the local row id.
    if (!checkTopicExists(topic.getTopicId())) {
      topicEntity = new TopicEntity();

      // Set topic info
      topicEntity.setTopicId(topic.getTopicId());
      topicEntity.setName(topic.getName());
      topicEntity.setImage(topic.getImage());
      topicEntity.setType(topic.getType());
      topicEntity.setNotification(topic.getNotification());

      // Optional fields are copied only when they are non-null, so the new entity otherwise keeps
      // its own default values.
      if (topic.getPathSub() != null) {
        topicEntity.setPathSub(topic.getPathSub());
      }
      if (topic.getPathPub() != null) {
        topicEntity.setPathPub(topic.getPathPub());
      }

      if (topic.getCreatorId() != null) {
        topicEntity.setCreatorId(topic.getCreatorId());
      }
      if (topic.getCreatorName() != null) {
        topicEntity.setCreatorName(topic.getCreatorName());
      }
      if (topic.getCreatorAvatar() != null) {
        topicEntity.setCreatorAvatar(topic.getCreatorAvatar());
      }

      // The game fields are copied only when a game id is present, and the game name is taken from
      // the topic's name. getTopicById later shows this game name in place of the name.
      if (topic.getGameId() != null) {
        topicEntity.setGameId(topic.getGameId());
        topicEntity.setGamePackageName(topic.getGamePackageName());
        topicEntity.setGameIcon(topic.getGameIcon());
        topicEntity.setGameName(topic.getName());
      }
      // The alias fields are copied as a group, keyed on the alias id being present.
      if (topic.getAliasId() != null) {
        topicEntity.setAliasId(topic.getAliasId());
        topicEntity.setAliasName(topic.getAliasName());
        topicEntity.setAliasAvatar(topic.getAliasAvatar());
      }

      // greenDAO's insert writes the new row key back into the entity, so callers can use getId on
      // the returned object to link rows to this topic.
      topicEntityDao.insert(topicEntity);
    } else {
      topicEntity = getTopicEntityById(topic.getTopicId());
    }
    return topicEntity;
  }

  /**
   * True when at least one row has this topic id.
   */
  public boolean checkTopicExists(String topicId) {
    Query<TopicEntity> query =
        topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId)).build();
    List<TopicEntity> result = query.list();
    return result.size() != 0;
  }

  /**
   * Sets a new status on the cached message with this id; it is a no-op when the id is not stored.
   */
  public void updateMessage(String messageId, int status) {
    MessageEntity messageEntity = getMessageEntityById(messageId);
    if (messageEntity != null) {
      messageEntity.setStatus(status);
      messageEntityDao.update(messageEntity);
    }
  }

  /**
   * Status is always overwritten. The URL and the local path are replaced only when the message
   * carries them.
   */
  public void updateImageMessage(ImageMessage message) {
    // Does nothing when the message id is not cached.
    MessageEntity messageEntity = getMessageEntityById(message.getMessageId());

    if (messageEntity != null) {
      messageEntity.setStatus(message.getStatus());

      if (message.getUrl() != null) {
        messageEntity.setAttachmentUrl(message.getUrl());
      }
      if (message.getLocalPath() != null) {
        messageEntity.setAttachmentThumb(message.getLocalPath());
      }

      // The attachment id, width and height are written back unconditionally, even when they are
      // null or zero.
      messageEntity.setAttachmentId(message.getAttachmentId());
      messageEntity.setWidth(message.getWidth());
      messageEntity.setHeight(message.getHeight());

      messageEntityDao.update(messageEntity);
    }
  }

  /**
   * Unlike updateImageMessage, this writes the URL even when it is null; the length and the local
   * path are left untouched.
   */
  public void updateVoiceMessage(VoiceMessage message) {
    MessageEntity messageEntity = getMessageEntityById(message.getMessageId());
    if (messageEntity != null) {
      messageEntity.setStatus(message.getStatus());
      messageEntity.setAttachmentUrl(message.getUrl());

      messageEntity.setAttachmentId(message.getAttachmentId());
      messageEntityDao.update(messageEntity);
    }
  }

  /**
   * Does nothing when no row has this message id.
   */
  public void deleteMessage(String messageId) {
    MessageEntity messageEntity = getMessageEntityById(messageId);
    if (messageEntity != null) {
      messageEntityDao.delete(messageEntity);
    }
  }

  /**
   * Returns the first row with this string id, or null when there is none. Most methods here
   * depend on this lookup.
   */
  public TopicEntity getTopicEntityById(String topicId) {
    Query<TopicEntity> query =
        topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId)).build();
    List<TopicEntity> result = query.list();
    return (result.size() > 0) ? result.get(0) : null;
  }

  /**
   * Returns a new TopicEntity filled from the stored row, so changing the result does not change
   * the cached row object. The row id and the last message are not copied over.
   */
  public TopicEntity getTopicById(String topicId) {
    TopicEntity topic;
    Query<TopicEntity> query =
        topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId)).build();
    List<TopicEntity> result = query.list();

    if (result.size() > 0) {
      TopicEntity topicInfo = result.get(0);
      topic = new TopicEntity();
      topic.setTopicId(topicInfo.getTopicId());
      topic.setImage(topicInfo.getImage());
      topic.setName(topicInfo.getName());
      topic.setType(topicInfo.getType());
      topic.setPathPub(topicInfo.getPathPub());
      topic.setPathSub(topicInfo.getPathSub());
      topic.setCreatorId(topicInfo.getCreatorId());
      topic.setCreatorName(topicInfo.getCreatorName());
      topic.setCreatorAvatar(topicInfo.getCreatorAvatar());
      topic.setNotification(topicInfo.getNotification());

      if (topicInfo.getGameId() != null) {
        topic.setGameId(topicInfo.getGameId());
      }
      // A stored game name replaces the topic name, so game topics display under their game name.
      if (topicInfo.getGameName() != null) {
        topic.setName(topicInfo.getGameName());
      }
      if (topicInfo.getGameIcon() != null) {
        topic.setGameIcon(topicInfo.getGameIcon());
      }
      if (topicInfo.getGamePackageName() != null) {
        topic.setGamePackageName(topicInfo.getGamePackageName());
      }

      // This block is entered exactly when the alias id is non-null, because TextUtils.isEmpty is
      // true for null.
      if (topicInfo.getAliasId() != null || !TextUtils.isEmpty(topicInfo.getAliasId())) {
        topic.setAliasId(topicInfo.getAliasId());
        if (topicInfo.getAliasName() != null) {
          topic.setAliasName(topicInfo.getAliasName());
        }
        if (topicInfo.getAliasAvatar() != null) {
          topic.setAliasAvatar(topicInfo.getAliasAvatar());
        }
      }

    } else {
      topic = null;
    }

    return topic;
  }

  /**
   * Returns the first row whose message id matches, or null when none does.
   */
  public MessageEntity getMessageEntityById(String messageId) {
    Query<MessageEntity> query =
        messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.MessageId.eq(messageId))
            .build();
    List<MessageEntity> result = query.list();
    return (result.size() > 0) ? result.get(0) : null;
  }

  /**
   * A user can have one row per topic, so this returns the first match from whichever topic it
   * belongs to.
   */
  public UserEntity getUserEntityById(String userId) {

    Query<UserEntity> query =
        userEntityDao.queryBuilder().where(UserEntityDao.Properties.UserId.eq(userId)).build();
    List<UserEntity> result = query.list();
    return (result.size() > 0) ? result.get(0) : null;
  }

  public void saveStickerPack(StickerPack stickerPack) {
    stickerPackDao.insert(stickerPack);
  }

  /**
   * Each pack is inserted as a new row, in list order.
   */
  public void saveStickerPacks(List<StickerPack> stickerPacks) {
    for (StickerPack stickerPack : stickerPacks) {
      stickerPackDao.insert(stickerPack);
    }
  }

  /**
   * The pack must already be stored, because each sticker is linked to it through the pack's local
   * row id from the lookup.
   */
  public void saveStickers(List<Sticker> stickers, String stickerPackId) {
    StickerPack stickerPack = getStickerPackById(stickerPackId);

    for (Sticker sticker : stickers) {
      sticker.setStickerPackId(stickerPack.getId());
      stickerDao.insert(sticker);
    }
  }

  public StickerPack getStickerPackById(String stickerPackId) {
    Query<StickerPack> query =
        stickerPackDao.queryBuilder().where(StickerPackDao.Properties.StickerPackId.eq(stickerPackId))
            .build();
    List<StickerPack> result = query.list();
    return (result.size() > 0) ? result.get(0) : null;
  }

  /**
   * Loads all packs and all stickers in two queries, then groups them in memory by pack row id,
   * which takes packs times stickers comparisons. A pack with no stickers gets an empty list.
   */
  public List<StickerPack> getAllStickers() {

    Query<StickerPack> query = stickerPackDao.queryBuilder().build();
    List<StickerPack> stickerPacks = query.list();

    Query<Sticker> stickerQuery = stickerDao.queryBuilder().build();
    List<Sticker> stickers = stickerQuery.list();

    for (StickerPack stickerPack : stickerPacks) {
      List<Sticker> stickerList = new ArrayList<>();
      for (Sticker sticker : stickers) {
        if (stickerPack.getId().longValue() == sticker.getStickerPackId()) {
          stickerList.add(sticker);
        }
      }

      stickerPack.setStickers(stickerList);
    }

    return stickerPacks;
  }

  /**
   * True when a row with this message id is cached.
   */
  public boolean checkMessageExists(String messageId) {
    MessageEntity messageEntity = getMessageEntityById(messageId);
    return (messageEntity != null);
  }

  /**
   * Stores one message for a cached topic, skipping it when the topic is missing or the message id
   * is already stored. The status argument is used for all types except add_user and kick_user,
   * which always get 0.
   */
  public void addMessageToDB(Message message, int status, String topicId) {
    TopicEntity topicEntity = getTopicEntityById(topicId);
    MessageEntity messageEntity = null;

    if (topicEntity != null && !checkMessageExists(message.getMessageId())) {
      String msgType = message.getType();

      // The type is matched ignoring case but stored exactly as given.
      if (msgType.equalsIgnoreCase("text")) {
        TextMessage textMessage = (TextMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);

        messageEntity.setText(textMessage.getText());
        messageEntity.setTextColor(textMessage.getTextColor());
        messageEntity.setFromUserId(textMessage.getFromUserId());
        messageEntity.setFromAliasId(textMessage.getFromAliasId());
        messageEntity.setFromUserName(textMessage.getFromUserName());
        messageEntity.setMessageId(textMessage.getMessageId());
        messageEntity.setTimestamp(textMessage.getTimestamp());

        // Relation with TopicEntity
        messageEntity.setTopicId(topicEntity.getId());
        messageEntity.setStatus(status);

      } else if (msgType.equalsIgnoreCase("image")) {
        ImageMessage imageMessage = (ImageMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(imageMessage.getFromUserId());
        messageEntity.setFromAliasId(imageMessage.getFromAliasId());
        messageEntity.setFromUserName(imageMessage.getFromUserName());
        messageEntity.setMessageId(imageMessage.getMessageId());
        messageEntity.setTimestamp(imageMessage.getTimestamp());
        messageEntity.setWidth(imageMessage.getWidth());
        messageEntity.setHeight(imageMessage.getHeight());
        messageEntity.setAttachmentUrl(imageMessage.getUrl());

        // Relation with TopicEntity
        messageEntity.setTopicId(topicEntity.getId());
        messageEntity.setStatus(status);
      } else if (msgType.equalsIgnoreCase("sticky")) {
        StickerMessage stickerMessage = (StickerMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(stickerMessage.getFromUserId());
        messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
        messageEntity.setFromUserName(stickerMessage.getFromUserName());
        messageEntity.setMessageId(stickerMessage.getMessageId());
        messageEntity.setTimestamp(stickerMessage.getTimestamp());
        messageEntity.setStickerId(stickerMessage.getStickerId());

        // Relation with TopicEntity
        messageEntity.setTopicId(topicEntity.getId());
        messageEntity.setStatus(status);

      } else if (msgType.equalsIgnoreCase("voice")) {
        VoiceMessage voiceMessage = (VoiceMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(voiceMessage.getFromUserId());
        messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
        messageEntity.setFromUserName(voiceMessage.getFromUserName());
        messageEntity.setMessageId(voiceMessage.getMessageId());
        messageEntity.setTimestamp(voiceMessage.getTimestamp());
        messageEntity.setLength(voiceMessage.getLength());
        messageEntity.setAttachmentUrl(voiceMessage.getUrl());

        // Relation with TopicEntity
        messageEntity.setTopicId(topicEntity.getId());
        messageEntity.setStatus(status);

      } else if (msgType.equalsIgnoreCase("add_user")
          || msgType.equalsIgnoreCase("kick_user")) {
        TextMessage textMessage = (TextMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(textMessage.getFromUserId());
        messageEntity.setText(textMessage.getText());
        messageEntity.setTimestamp(textMessage.getTimestamp());

        // A null id is stored as "", which keeps these rows out of getAfterMessageId.
        if (textMessage.getMessageId() != null) {
          messageEntity.setMessageId(textMessage.getMessageId());
        } else {
          messageEntity.setMessageId("");
        }

        messageEntity.setTopicId(topicEntity.getId());
        messageEntity.setStatus(0);
      }

      messageEntityDao.insert(messageEntity);
    }
  }

  /**
   * Exposes the shared DAO for callers that need their own queries.
   */
  public MessageEntityDao getMessageEntityDao() {
    return messageEntityDao;
  }

  public StickerPackDao getStickerPackDao() {
    return stickerPackDao;
  }

  /**
   * Runs in the background and returns right away, without waiting for the sync. It picks up to
   * ten topics with the latest Time.
   */
  public void syncMessages() {
    Task.callInBackground(new Callable<List<TopicEntity>>() {
      public List<TopicEntity> call() throws Exception {
        Log.d(TAG, "getAllTopics");

        List<TopicEntity> topicEntityList =
            topicEntityDao.queryBuilder().offset(0).limit(10).orderDesc(TopicEntityDao.Properties.Time).build().list();

        return topicEntityList;
      }
    }).continueWithTask(new Continuation<List<TopicEntity>, Task<Void>>() {
      @Override
      public Task<Void> then(Task<List<TopicEntity>> t)
          throws Exception {
        // Starts from an already completed task, so the first topic's step runs at once. Each
        // continuation added below starts only after the task returned for the previous topic has
        // finished.
        Task<Void> task = Task.forResult(null);

        Log.d(TAG, "prepare sync");

        List<TopicEntity> topicEntities = t.getResult();

        for (final TopicEntity topicEntity : topicEntities) {
          task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
              // The topic variable is final, so each continuation captures its own topic.
              return getLatestMessagesAndNotify(topicEntity);
            }
          });
        }
        return null;
      }
    });
  }

  /**
   * Runs three steps in sequence for one topic: an optional fetch after the newest stored id,
   * then a reload of the latest page, which replaces the topic's sent messages once it has come.
   */
  private Task<Void> getLatestMessagesAndNotify(final TopicEntity topic) {
    // Retrieve latest message
    return Task.callInBackground(new Callable<String>() {
      public String call() throws Exception {

        Log.d(TAG, "get all latest message");

        String newerMessages = "";

        // Empty when the topic has no sent message with an id, and then the fetch below is
        // skipped.
        String lastMessageIdInDB = getAfterMessageId(topic.getTopicId());
        if (!TextUtils.isEmpty(lastMessageIdInDB)) {
          String endpoint = String.format("https://chat.example/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0",
              topic.getTopicId(), preferences.getAccessToken(), "en");

          URIBuilder uriBuilder = new URIBuilder(endpoint);

          // Asks for up to 101 messages after the newest stored id.
          uriBuilder.addParameter("limit", "101");
          uriBuilder.addParameter("after", lastMessageIdInDB);

          newerMessages = TordeRioWS.httpRequest(uriBuilder.build().toString());
        } else {
          // A null result marks the skipped fetch, and the next step does not read it either way.
          newerMessages = null;
        }

        return newerMessages;
      }
    }).continueWithTask(new Continuation<String, Task<Void>>() {
      @Override
      public Task<Void> then(Task<String> t) throws Exception {
        // continueWithTask runs this step whether the fetch succeeded, failed or was skipped.
        Log.d(TAG, "sync messages");
        // getLatestMessages starts its own background tasks and returns at once, so the reload and
        // the replace finish after this task has already completed.
        getLatestMessages(topic);
        return null;
      }
    });
  }

  private void getLatestMessages(final TopicEntity topic) {
    Task.callInBackground(new Callable<String>() {
      @Override
      public String call() throws Exception {
        // Requests the latest 40 messages with read set to 1 and language en; the format fills in
        // the topic id and the access token.
        String endpoint = String.format("https://chat.example/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0&limit=%4$s&read=%5$s",
            topic.getTopicId(), preferences.getAccessToken(), "en", "40", "1");

        return TordeRioWS.httpRequest(endpoint);
      }
    }).continueWithTask(new Continuation<String, Task<Void>>() {
      @Override
      public Task<Void> then(Task<String> task) throws Exception {
        JSONObject response = new JSONObject(task.getResult());
        // A response whose status is false or missing returns before anything is deleted, so the
        // cached rows stay as they were.
        if (!JSONUtil.getBoolean(response, "status", false)) {
          return null;
        }

        // JSONUtil.parseMessages turns the response into Message objects, which are stored in list
        // order below.
        List<Message> messageList = JSONUtil.parseMessages(response);

        // The delete has to finish before addMessagesToDB runs, which inserts without checking for
        // existing ids, so any sent rows left here would be duplicated. Messages still sending or
        // failed are kept.
        Log.d(TAG, "delete topic messages");

        List<MessageEntity> messageEntities = messageEntityDao.queryBuilder().where(MessageEntityDao.Properties.TopicId.eq(topic.getId()),
            MessageEntityDao.Properties.Status.eq(0)).list();
        for (MessageEntity messageEntity : messageEntities) {
          messageEntityDao.delete(messageEntity);
        }

        addMessagesToDB(messageList, topic);
        return null;
      }
    });
  }

  /**
   * Stores every message with status 0 under the topic's row id. The last element in the list also
   * sets the topic's lastMessage: for example, a list that ends in a sticker sets "sent a
   * sticker", and one that ends in text sets that text.
   */
  private void addMessagesToDB(List<Message> messageList, TopicEntity topic) {
    MessageEntity messageEntity;
    Message message;
    // The local row id links each stored message to this topic.
    long id = topic.getId();
    int size = messageList.size();

    for (int i = 0; i < size; i++) {
      message = messageList.get(i);
      messageEntity = new MessageEntity();

      String msgType = message.getType();

      if (msgType.equalsIgnoreCase("text")) {
        TextMessage textMessage = (TextMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);

        messageEntity.setText(textMessage.getText());
        messageEntity.setTextColor(textMessage.getTextColor());
        messageEntity.setFromAliasId(textMessage.getFromAliasId());

        messageEntity.setFromUserId(textMessage.getFromUserId());
        messageEntity.setFromUserName(textMessage.getFromUserName());
        messageEntity.setMessageId(textMessage.getMessageId());
        messageEntity.setTimestamp(textMessage.getTimestamp());

        // Relation with TopicEntity
        messageEntity.setTopicId(id);
        messageEntity.setStatus(0);

        // Only the final element updates the topic, so the preview matches the last message in the
        // list.
        if (i == size - 1) {
          topic.setLastMessage(textMessage.getText());
          topicEntityDao.update(topic);
        }

      } else if (msgType.equalsIgnoreCase("image")) {
        ImageMessage imageMessage = (ImageMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(imageMessage.getFromUserId());
        messageEntity.setFromAliasId(imageMessage.getFromAliasId());
        messageEntity.setFromUserName(imageMessage.getFromUserName());
        messageEntity.setMessageId(imageMessage.getMessageId());
        messageEntity.setTimestamp(imageMessage.getTimestamp());
        messageEntity.setWidth(imageMessage.getWidth());
        messageEntity.setHeight(imageMessage.getHeight());
        messageEntity.setAttachmentUrl(imageMessage.getUrl());

        // Relation with TopicEntity
        messageEntity.setTopicId(id);
        messageEntity.setStatus(0);

        if (i == size - 1) {
          topic.setLastMessage("sent an image");
          topicEntityDao.update(topic);
        }
      } else if (msgType.equalsIgnoreCase("sticky")) {
        StickerMessage stickerMessage = (StickerMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(stickerMessage.getFromUserId());
        messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
        messageEntity.setFromUserName(stickerMessage.getFromUserName());
        messageEntity.setMessageId(stickerMessage.getMessageId());
        messageEntity.setTimestamp(stickerMessage.getTimestamp());
        messageEntity.setStickerId(stickerMessage.getStickerId());

        // Relation with TopicEntity
        messageEntity.setTopicId(id);
        messageEntity.setStatus(0);

        if (i == size - 1) {
          topic.setLastMessage("sent a sticker");
          topicEntityDao.update(topic);
        }

      } else if (msgType.equalsIgnoreCase("voice")) {
        VoiceMessage voiceMessage = (VoiceMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(voiceMessage.getFromUserId());
        messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
        messageEntity.setFromUserName(voiceMessage.getFromUserName());
        messageEntity.setMessageId(voiceMessage.getMessageId());
        messageEntity.setTimestamp(voiceMessage.getTimestamp());
        messageEntity.setLength(voiceMessage.getLength());
        messageEntity.setAttachmentUrl(voiceMessage.getUrl());

        // Relation with TopicEntity
        messageEntity.setTopicId(id);
        messageEntity.setStatus(0);

        if (i == size - 1) {
          topic.setLastMessage("sent a voice message");
          topicEntityDao.update(topic);
        }

      } else if (msgType.equalsIgnoreCase("add_user")
          || msgType.equalsIgnoreCase("kick_user")) {
        TextMessage textMessage = (TextMessage) message;
        messageEntity = new MessageEntity();
        messageEntity.setType(msgType);
        messageEntity.setFromUserId(textMessage.getFromUserId());
        messageEntity.setText(textMessage.getText());
        messageEntity.setTimestamp(textMessage.getTimestamp());

        if (textMessage.getMessageId() != null) {
          messageEntity.setMessageId(textMessage.getMessageId());
        } else {
          messageEntity.setMessageId("");
        }

        messageEntity.setTopicId(id);
        messageEntity.setStatus(0);

        // This is the same last-element test as the other branches, written with
        // messageList.size().
        if (i == messageList.size() - 1) {
          topic.setLastMessage(textMessage.getText());
          topicEntityDao.update(topic);
        }
      }
      messageEntityDao.insert(messageEntity);
    }
  }

  /**
   * Copies only the notification setting onto the cached row; it does nothing when the topic is
   * not stored.
   */
  public void updateTopicNotification(TopicEntity topic) {
    TopicEntity topicEntity = getTopicEntityById(topic.getTopicId());

    if (topicEntity != null) {
      topicEntity.setNotification(topic.getNotification());
      topicEntityDao.update(topicEntity);
    }
  }

  /**
   * Replaces the alias id, avatar and name together on the cached topic; it does nothing when the
   * topic is missing.
   */
  public void updateTopicAlias(String topicId, Alias alias) {
    TopicEntity topicEntity = getTopicEntityById(topicId);

    if (topicEntity != null) {
      topicEntity.setAliasId(alias.getAliasId());
      topicEntity.setAliasAvatar(alias.getAvatar());
      topicEntity.setAliasName(alias.getAliasName());

      topicEntityDao.update(topicEntity);
    }
  }

  /**
   * Lists up to six names and counts the rest. With 9 names it gives the first six and then ", 3
   * more"; with 6 names it lists all six; an empty list gives "Seen by ".
   */
  public static String getSeenMessage(Context context, List<String> seenList) {
    String desc = "Seen by %s";
    List<String> subList;

    if (seenList.size() < 7) {
      desc = String.format(desc, TextUtils.join(", ", seenList));
    } else {
      subList = seenList.subList(0, 6);
      desc = String.format(desc, TextUtils.join(", ", subList)) + ", " + (seenList.size() - 6) + " more";
    }

    return desc;
  }

  /**
   * Orders messages by timestamp after converting each one with Util.getFullUnixTime. It returns 1
   * when the first message is later and -1 otherwise, which is enough for Collections.max in
   * getAfterMessageId.
   */
  private class MessageComparator implements Comparator<MessageEntity> {
    @Override
    public int compare(MessageEntity obj1, MessageEntity obj2) {
      long time1 = Util.getFullUnixTime(obj1.getTimestamp());
      long time2 = Util.getFullUnixTime(obj2.getTimestamp());
      return time1 > time2 ? 1 : -1;
    }
  }
}
