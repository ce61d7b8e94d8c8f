/*
 * Runs one chat conversation as a full-screen dialog whose whole view tree is built in code.
 * Opening it resolves the topic from the local database or the network, loads the participant
 * list, then shows cached history before asking the network for older or newer messages. Outgoing
 * text, sticker, image and voice messages appear at once with status 1 and are handed to the chat
 * service by a package-local broadcast; later broadcasts set them to 0 (sent) or 2 (failed).
 * Incoming traffic, picker results and resend or delete requests arrive by broadcast or EventBus,
 * and all of them share messageList, the adapter and lastMessageUserId.
 */
package com.torderio.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Fragment;
import android.app.FragmentTransaction;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.ActionMessageItem;
import com.torderio.android.chat.item.DividerMessageItem;
import com.torderio.android.chat.item.ImageMessageItem;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.SeenMessageItem;
import com.torderio.android.chat.item.StickerMessageItem;
import com.torderio.android.chat.item.TextMessageItem;
import com.torderio.android.chat.item.VoiceMessageItem;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.mqtt.MessageGenerator;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.chat.ui.ColorPickerWindow;
import com.torderio.android.chat.ui.FloatCameraFragment;
import com.torderio.android.chat.ui.PhotoPickerFragment;
import com.torderio.android.chat.ui.StickerHolderFragment;
import com.torderio.android.chat.ui.adapter.ConversationAdapter;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.OnRowAdditionAnimationListener;
import com.torderio.android.chat.widget.ReverseEndlessScrollListener;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioSDK;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener role maps to one control. Clicks cover the toolbar and header buttons, touch
 * covers hold-to-record on btnVoice, and the TextWatcher swaps the send and like icon. The reverse
 * load-more callback pages older history when the list asks for more rows. The row-addition
 * animation callbacks are left empty.
 */
public class ConversationFragment extends TordeRioBaseDialog implements View.OnClickListener, 
	OnRowAdditionAnimationListener, ReverseEndlessScrollListener.ReverseLoadMoreListener, TextWatcher, View.OnTouchListener {
	
	/**
	 * Also used as the request tag for every networkOperator call and passed into each
	 * StickerMessageItem.
	 */
	private static final String TAG = ConversationFragment.class.getSimpleName();
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE = "#e8eaf1";
	
	/**
	 * Kept from onAttach because image, voice and history sticker items are built with the
	 * Activity, and loadSelectedPhoto needs its ContentResolver.
	 */
	private Activity activity;
	private RelativeLayout layoutConnectionStatus;
	private TextView textConnectionStatus;
	private ImageView imgClose;
	private ImageView imgInfo;
	private View line1;
	private RelativeLayout btnKeyboard;
	private RelativeLayout btnSticker;
	private RelativeLayout btnColor;
	private ImageView imgColor;
	private RelativeLayout btnPhoto;
	private RelativeLayout btnCamera;
	private RelativeLayout btnVoice;
	private RelativeLayout btnSend;
	private ImageView iconSend;
	private ProgressBar loading;
	private EditText edtInput;
	private ProgressBar progressBarLoadMore;
	private ConversationListView listView;

	private TordeRioWS networkOperator;
	private DaoManager daoManager;
	private ConversationManager conversationManager;
	private TordeRioPreferences preferences;
	
	private InputMethodManager inputMethodManager;
	
	/**
	 * Comes from the arguments and stays empty for one-to-one user or alias chats. In that case
	 * the topic is only learned from chatInfoListener.
	 */
	private String topicId;
	private TopicEntity topic;
	/**
	 * Holds the "userId" argument, or the "aliasId" argument when there is no userId. The info
	 * button tells the two cases apart by comparing this value with the userId argument again.
	 */
	private String oppositeUserId;
	/**
	 * Copied from topic.getAliasId() whenever the topic is loaded. It is null when the current
	 * user chats under their own account; every outgoing message checks it to choose alias or user
	 * sender fields.
	 */
	private String aliasId;
	/**
	 * Chosen in checkTopicSubType as a participant other than the current user or alias. The info
	 * button uses it to build the profile link.
	 */
	private UserEntity friend;
	private String userId;
	
	/**
	 * Rows behind both the adapter and listView, including divider, action and seen rows as well
	 * as real messages. Live rows go through listView.addRow, while history batches are inserted
	 * at addIndex.
	 */
	private List<MessageItem> messageList = new ArrayList<MessageItem>();
	private ConversationAdapter adapter;
	/**
	 * Passed unchanged into every getChatHistory request; nothing in this class reassigns it.
	 */
	private String cursor = "";
	/**
	 * Turns true on the first onReverseLoadMore and never resets. It decides whether an empty
	 * database page goes to the network for older history or starts a full load, and whether an
	 * empty result removes the scroll listener.
	 */
	private boolean isLoadMore = false;
	/**
	 * beforeMessageId is the oldest id shown and bounds the next request for older history.
	 * afterMessageId is the newest confirmed id: it bounds requests for newer history, and a read
	 * receipt is only shown when it names this id.
	 */
	private String beforeMessageId = "";
	private String afterMessageId = "";
	/**
	 * Used while a history batch is inserted, to decide where divider rows go between runs from
	 * different senders.
	 */
	private String firstMessageUserId = "";
	/**
	 * Sender id (alias id when present) of the newest row. shouldShowDivider compares it with the
	 * current user, and the send/like icon logic reads it.
	 */
	private String lastMessageUserId = "";
	
	/**
	 * Scratch buffer that processShowMessages fills from its argument and clears before returning.
	 */
	private List<Message> messages = new ArrayList<Message>();
	/**
	 * Insertion index into messageList for the batch being processed. It starts at 0, so older
	 * history lands above existing rows, and is reset to 0 after each batch.
	 */
	private int addIndex = 0;
	private List<UserEntity> userList;
	
	/**
	 * Size of the last non-empty page read from the database. It becomes the insertion point when
	 * a batch is processed with after set to true.
	 */
	private int cachedMessageSize = 0;
	/**
	 * Becomes true once the topic is known. Until then btnSend clicks do nothing and
	 * arriving-message broadcasts are dropped, since both need topic.
	 */
	private volatile boolean isFullyInitialized = false;
	/**
	 * Database offset for cached history. onReverseLoadMore raises it by 20, so successive loads
	 * read at 0, 20, 40 and so on.
	 */
	private int messageDbOffset = 0;
	/**
	 * Colour int applied to edtInput and encoded into outgoing text messages. It is set by
	 * getTextColor from preferences and by selectTextColor from the picker.
	 */
	private int selectedTextColor;
    
	private MainBroadcastReceiver msgReceiver;
	/**
	 * Guards registerChatReceiver so the receiver is registered at most once per fragment
	 * instance.
	 */
	private boolean isMsgReceiverRegistered = false;
			
	/**
	 * stops the recording when a call comes in
	 */
	private TelephonyManager mTeleManager;
	/**
	 * Registered for call-state changes in onCreate and removed in onDetach. Any state other than
	 * idle, meaning ringing or an active call, ends a recording in progress.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				localStopRecording();
			}
		}
    };
	
    //voice
	private long recordLength = 0;
	/**
	 * timeStartVoice is in milliseconds and only serves the minimum hold check. startRecordTime,
	 * stopRecordTime and recordLength are whole seconds. currentRecordFileName is the local output
	 * file of the latest recording. mRecorder is non-null only while recording, and the partial
	 * wake lock is held only while it runs.
	 */
	long timeStartVoice;
	private long startRecordTime = 0;
	private long stopRecordTime = 0;
	private String currentRecordFileName = "";
	private MediaRecorder mRecorder = null;
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Read once in onCreate; showKeyboard forces the soft keyboard when this is landscape.
	 */
	private int orientation;
	
	/**
	 * At most one seen row exists. It is removed and re-added at the end each time another reader
	 * is reported, and seenList keeps each reader name only once.
	 */
	private SeenMessageItem seenMessageItem;
	private List<String> seenList = new ArrayList<String>();
	
	/**
	 * get chat info
	 */
	private Response.Listener<JSONObject> chatInfoListener = new Response.Listener<JSONObject>() {
		// Shared by user and alias chats. A response counts only when status is true and errorCode
		// is 0; the topic then supplies the alias, input hint, header image and active-topic
		// marker before participants are loaded.
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get chat info success");
			TordeRioLog.d(context, response.toString());
			
			try {
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");
				
				if (status && errorCode == 0) {
					topic = JSONUtil.parseTopicInfo(response);
					aliasId = topic.getAliasId();
					
					// With an alias the hint shows the alias name through the "chatting_as"
					// string. Otherwise the "write_a_message" string is formatted with the same
					// argument.
					if (aliasId != null) {
						edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
					}
					else {
						edtInput.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
					}
					
					// Set before the participant list and history arrive, so sending is possible
					// as soon as the topic is known.
					isFullyInitialized = true;
					
					imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());
					
					// Also set in getTopicInfo and onResume, and cleared to an empty string in
					// onPause.
					preferences.setCurrentActiveTopic(topic.getTopicId());
					
					//add topic to db
					conversationManager.addTopicToDB(topic);
					
					// Participants are read from the database first; 200 is the limit used only
					// when the network has to be asked.
					getUserList(topic.getTopicId(), 200);
				}
				else {
					// Only the server's message is shown here; showMessages is not called on this
					// branch.
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * showMessages(null, ...) adds nothing, but it hides the spinner and enables the input field,
	 * so the screen stays usable after a failed request.
	 */
	private Response.ErrorListener chatInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get chat info error");
			error.printStackTrace();
			showMessages(null, false);
		}
	};
	
	/**
	 * Any recorder error ends the recording and frees the recorder and wake lock through
	 * localStopRecording.
	 */
	private MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			TordeRioLog.d(context, "Error: " + what + ", " + extra);
			
			localStopRecording();
		}
	};

	/**
	 * The bundle must carry "topicId", or else "userId", or else "aliasId". onActivityCreated
	 * reads them in that order.
	 */
	public static ConversationFragment newInstance(Bundle bundle) {
		ConversationFragment fragment = new ConversationFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * EventBus registration here pairs with the unregister in onDetach. While attached, the
	 * onEventMainThread handlers receive results from the sticker, photo and colour pickers and
	 * from resend and delete requests.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = activity;
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Builds the layout with RelativeLayout rules. Close and info sit in the top corners with a
	 * divider line below them, the tool row is pinned to the bottom with the input row above it,
	 * and the message area fills the space between the two lines. It reads daoManager and adapter,
	 * so onCreate must have run first.
	 */
	@Override
    protected View setContentView() {
		// Sizes are fixed in dp and converted once. They give 48x36 dp button cells, 28 dp icons,
		// an 8 dp margin and a 28 dp status bar.
		int w48 = DeviceUtil.convertDpToPixel(context, 48);
		int w36 = DeviceUtil.convertDpToPixel(context, 36);
		int w28 = DeviceUtil.convertDpToPixel(context, 28);
		int w8 = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        imgClose = new ImageView(context);
        ResourceUtil.setViewId(imgClose);
        ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
        RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(w48, w36);
        lpClose.setMargins(w8, w8, 0, 0);
        imgClose.setLayoutParams(lpClose);
        imgClose.setClickable(true);
        imgClose.setOnClickListener(this);
        
        imgInfo = new ImageView(context);
        ResourceUtil.setViewId(imgInfo);
        ResourceUtil.setImageBitmap(imgInfo, daoManager, "btn_menu_info.png");
        RelativeLayout.LayoutParams lpInfo = new RelativeLayout.LayoutParams(w48, w36);
        lpInfo.setMargins(0, w8, w8, 0);
        lpInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgInfo.setLayoutParams(lpInfo);
        imgInfo.setClickable(true);
        imgInfo.setOnClickListener(this);
        
        line1 = new View(context);
        ResourceUtil.setViewId(line1);
        line1.setBackgroundColor(Color.parseColor(COLOR_LINE));
        RelativeLayout.LayoutParams lpLine1 = 
        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
        lpLine1.setMargins(0, w8, 0, 0);
        // Everything below the header is positioned relative to this line rather than to the
        // header buttons.
        lpLine1.addRule(RelativeLayout.BELOW, imgClose.getId());
        line1.setLayoutParams(lpLine1);
        
        // Has no view id because nothing is laid out relative to it. It is added to root last, so
        // it draws over the top of the message list.
        layoutConnectionStatus = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w28);
        params.addRule(RelativeLayout.BELOW, line1.getId());
        layoutConnectionStatus.setLayoutParams(params);

        textConnectionStatus = new TextView(context);
        RelativeLayout.LayoutParams lpTextStatus = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTextStatus.addRule(RelativeLayout.CENTER_IN_PARENT);
        textConnectionStatus.setLayoutParams(lpTextStatus);
        textConnectionStatus.setTextColor(ColorParser.parseColor("ffffff"));
        textConnectionStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        layoutConnectionStatus.addView(textConnectionStatus);
        layoutConnectionStatus.setVisibility(RelativeLayout.VISIBLE);
        
        // Each tool button has width 0 and weight 1, so they split the row equally. When
        // USING_FRAMEWORK is 1 the camera button is left out and four buttons share the width
        // instead of five.
        LinearLayout layoutChatTool = new LinearLayout(context);
        ResourceUtil.setViewId(layoutChatTool);
        layoutChatTool.setBackgroundColor(Color.WHITE);
        layoutChatTool.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams lpChatTool = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpChatTool.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutChatTool.setLayoutParams(lpChatTool);
        
        btnKeyboard = new RelativeLayout(context);
        btnKeyboard.setLayoutParams(new LinearLayout.LayoutParams(0, w36, 1));
        Util.setViewBackground(btnKeyboard, Util.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgKeyboard = new ImageView(context);
        ResourceUtil.setImageBitmap(imgKeyboard, daoManager, "ic_chat_keyboard.png");
        RelativeLayout.LayoutParams keyboardParams = new RelativeLayout.LayoutParams(w28, w28);
        keyboardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgKeyboard.setLayoutParams(keyboardParams);
        btnKeyboard.setClickable(true);
        btnKeyboard.setOnClickListener(this);
        btnKeyboard.addView(imgKeyboard);
        
        btnSticker = new RelativeLayout(context);
        btnSticker.setLayoutParams(new LinearLayout.LayoutParams(0, w36, 1));
        Util.setViewBackground(btnSticker, Util.createButtonColorSelector(
        		context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgEmoji = new ImageView(context);
        ResourceUtil.setImageBitmap(imgEmoji, daoManager, "com_torderio_ic_sticker.png");
        RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(w28, w28);
        stickerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgEmoji.setLayoutParams(stickerParams);
        btnSticker.addView(imgEmoji);
        btnSticker.setClickable(true);
        btnSticker.setOnClickListener(this);
        
        btnPhoto = new RelativeLayout(context);
        btnPhoto.setLayoutParams(new LinearLayout.LayoutParams(0, w36, 1));
        Util.setViewBackground(btnPhoto, Util.createButtonColorSelector(
        		context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgPhoto = new ImageView(context);
        ResourceUtil.setImageBitmap(imgPhoto, daoManager, "com_torderio_ic_photo.png");
        RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(w28, w28);
        photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgPhoto.setLayoutParams(photoParams);
        btnPhoto.addView(imgPhoto);
        btnPhoto.setClickable(true);
        btnPhoto.setOnClickListener(this);
        
        btnCamera = new RelativeLayout(context);
        btnCamera.setLayoutParams(new LinearLayout.LayoutParams(0, w36, 1));
        Util.setViewBackground(btnCamera, Util.createButtonColorSelector(
        		context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgCamera = new ImageView(context);
        ResourceUtil.setImageBitmap(imgCamera, daoManager, "com_torderio_ic_camera.png");
        RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(w28, w28);
        cameraParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgCamera.setLayoutParams(cameraParams);
        btnCamera.addView(imgCamera);
        btnCamera.setClickable(true);
        btnCamera.setOnClickListener(this);
        
        btnVoice = new RelativeLayout(context);
        btnVoice.setLayoutParams(new LinearLayout.LayoutParams(0, w36, 1));
        Util.setViewBackground(btnVoice, Util.createButtonColorSelector(
        		context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgAudio = new ImageView(context);
        ResourceUtil.setImageBitmap(imgAudio, daoManager, "com_torderio_ic_voice.png");
        RelativeLayout.LayoutParams voiceParams = new RelativeLayout.LayoutParams(w28, w28);
        voiceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgAudio.setLayoutParams(voiceParams);
        btnVoice.addView(imgAudio);
        btnVoice.setClickable(true);
        // Voice uses a touch listener instead of a click listener, because recording lasts from
        // finger down to finger up.
        btnVoice.setOnTouchListener(this);
		
		layoutChatTool.addView(btnKeyboard);
		layoutChatTool.addView(btnSticker);
        layoutChatTool.addView(btnPhoto);
		if(TordeRioSDK.USING_FRAMEWORK != 1){
			layoutChatTool.addView(btnCamera);
		}
        layoutChatTool.addView(btnVoice);
        
        LinearLayout layoutChatInput = new LinearLayout(context);
        ResourceUtil.setViewId(layoutChatInput);
        layoutChatInput.setBackgroundColor(Color.WHITE);
        layoutChatInput.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams lpChatInput = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpChatInput.addRule(RelativeLayout.ABOVE, layoutChatTool.getId());
        layoutChatInput.setLayoutParams(lpChatInput);
        
        btnColor = new RelativeLayout(context);
        btnColor.setLayoutParams(new LinearLayout.LayoutParams(w48, w36));
        Util.setViewBackground(btnColor, Util.createButtonColorSelector(
        		context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        imgColor = new ImageView(context);
        ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_black.png");
        RelativeLayout.LayoutParams imgColorParams = new RelativeLayout.LayoutParams(w28, w28);
        imgColorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgColor.setLayoutParams(imgColorParams);
        btnColor.addView(imgColor);
        btnColor.setClickable(true);
        btnColor.setOnClickListener(this);
        
        // Typing stays disabled until showMessages runs after the first history response or error.
        // The text watcher keeps the send/like icon in step with the text.
        edtInput = new EditText(context);
		ResourceUtil.setViewBackground(edtInput, null);
        edtInput.setTextColor(Color.BLACK);
        edtInput.setTextSize(13);
        edtInput.setHint(daoManager.getStringByKey("write_a_message", language));
        edtInput.setHintTextColor(Color.parseColor("#d8d8d8"));
        edtInput.setGravity(Gravity.CLIP_VERTICAL);
        edtInput.setLayoutParams(new LinearLayout.LayoutParams(0, w36, 1));
        edtInput.addTextChangedListener(this);
        edtInput.setEnabled(false);
        
        // The content description also serves as the button's state, either "like" or "send".
        // onClick reads it to decide what to send, and it starts as "like" to match the initial
        // icon.
        btnSend = new RelativeLayout(context);
        btnSend.setLayoutParams(new LinearLayout.LayoutParams(w48, w36));
        Util.setViewId(btnSend);
        Util.setViewBackground(btnSend, Util.createButtonColorSelector(
        		context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        iconSend = new ImageView(context);
        ResourceUtil.setImageBitmap(iconSend, daoManager, "ic_chat_like.png");
        RelativeLayout.LayoutParams iconSendParams = new RelativeLayout.LayoutParams(w28, w28);
        iconSendParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconSend.setLayoutParams(iconSendParams);
        btnSend.setContentDescription("like");
        btnSend.addView(iconSend);
        btnSend.setClickable(true);
        btnSend.setOnClickListener(this);
        
        layoutChatInput.addView(btnColor);
        layoutChatInput.addView(edtInput);
        layoutChatInput.addView(btnSend);
        
        View line2 = new View(context);
        ResourceUtil.setViewId(line2);
        line2.setBackgroundColor(Color.parseColor(COLOR_LINE));
        RelativeLayout.LayoutParams lpLine2 = 
        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
        lpLine2.addRule(RelativeLayout.ABOVE, layoutChatInput.getId());
        line2.setLayoutParams(lpLine2);
        
    	// The large spinner and the list share this area. The spinner stays visible until
    	// showMessages hides it.
    	RelativeLayout layoutContent = new RelativeLayout(context);
    	layoutContent.setBackgroundColor(Color.WHITE);
    	RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	lpContent.addRule(RelativeLayout.BELOW, line1.getId());
    	lpContent.addRule(RelativeLayout.ABOVE, line2.getId());
    	layoutContent.setLayoutParams(lpContent);
        
        loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge); 
        loading.setIndeterminate(true);
        RelativeLayout.LayoutParams lpLoading = 
        		new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
        lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(lpLoading);
        loading.setVisibility(ProgressBar.VISIBLE);
        
        // Header row whose small spinner onReverseLoadMore shows and showMessages hides again.
        RelativeLayout loadMoreHeader = new RelativeLayout(context);
		loadMoreHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		progressBarLoadMore = new ProgressBar(context);
		RelativeLayout.LayoutParams loadMoreParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 14), Util.convertDPToPixels(context, 14));
		loadMoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadMoreParams.topMargin = Util.convertDPToPixels(context, 2);
		loadMoreParams.bottomMargin = Util.convertDPToPixels(context, 2);
		progressBarLoadMore.setLayoutParams(loadMoreParams);
		progressBarLoadMore.setVisibility(ProgressBar.GONE);
		loadMoreHeader.addView(progressBarLoadMore);

        listView = new ConversationListView(context);
        listView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        
        listView.setClipToPadding(false);
        // Rows pile up from the bottom. Normal transcript mode scrolls to new rows only when the
        // list is already at its end.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        listView.addHeaderView(loadMoreHeader);
        
        // The list is given the same messageList the adapter wraps, so rows added by addRow and
        // rows inserted directly both show up after a notify.
        listView.setAdapter(adapter);
        listView.setData(messageList);
        listView.setRowAdditionAnimationListener(this);
		// The scroll listener calls onReverseLoadMore. processShowMessages removes it when a
		// load-more returns nothing, which ends paging.
		listView.setOnScrollListener(new ReverseEndlessScrollListener(this));
		
		layoutContent.addView(loading);
		layoutContent.addView(listView);
        
        root.addView(imgClose);
        root.addView(imgInfo);
        root.addView(line1);
        root.addView(layoutChatTool);
        root.addView(layoutChatInput);
        root.addView(line2);
        root.addView(layoutContent);
        root.addView(layoutConnectionStatus);
        
        // Runs after imgColor exists, because it sets that icon and the initial selectedTextColor
        // from the saved preference.
        getTextColor();

		return root;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Three entry routes exist. A topic id loads topic info from the database or network;
		// otherwise a userId or aliasId asks the server for the matching one-to-one chat. Every
		// route ends in getUserList and then history loading.
		topicId = getArguments().getString("topicId");
		
		if (!TextUtils.isEmpty(topicId)) {
			getTopicInfo(topicId);
		}
		else {
			oppositeUserId = getArguments().getString("userId");
			
			if (oppositeUserId == null) {
				TordeRioLog.d(context, "Alias chat");
        		// oppositeUserId is reused to hold the alias id, which the info button later tells
        		// apart from a userId.
        		oppositeUserId = getArguments().getString("aliasId");
        		networkOperator.getAliasChat(TAG, oppositeUserId, chatInfoListener, chatInfoErrorListener);
			}
			else {
				TordeRioLog.d(context, "user chat");
				networkOperator.getUserChat(TAG, oppositeUserId, chatInfoListener, chatInfoErrorListener);
			}
		}
		
		ws.sendGaScreenView("conversation");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Captured once, so a later rotation does not change how showKeyboard behaves for this
		// instance.
		orientation = Util.getScreenOrientation(context);
		
		daoManager = DaoManager.getInstance(context);
		networkOperator = TordeRioWS.getInstance().initialize(context);
		adapter = new ConversationAdapter(context, 0, messageList);
		conversationManager = ConversationManager.getInstance(context);
		preferences = TordeRioPreferences.getInstance().init(context);
		userId = preferences.getUserId();
		
		// Registered here and unregistered in onDetach. It receives connection states, publish
		// results and arriving messages for as long as the fragment is attached.
		registerChatReceiver();
		
		/** 
		 * init phone state (tele listener stop when there's incoming call)
		 */
		mTeleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only after a recording has actually started, and released by
		// localStopRecording.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
		
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		adapter = new ConversationAdapter(context, 0, messageList);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only topic chats are handled: the topic is marked active locally, and the companion app
		// is told by broadcast only when it is installed. Any stored notification for the topic is
		// then cleared.
		if (!TextUtils.isEmpty(topicId)) {
			preferences.setCurrentActiveTopic(topicId);
			
			if (Util.checkAppInstalled(context, "com.appota.torderio")) {
				Intent intent = new Intent("com.torderio.android.currentActiveTopic");
				intent.putExtra("topicId", topicId);
				context.sendBroadcast(intent);
			}
			
			NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			long notificationId = daoManager.getNotificationId(topicId);
			
			// An id of 0 means nothing is stored for this topic. Otherwise the notification row
			// and its message rows are deleted, and the system notification is cancelled under the
			// id narrowed to int.
			if (notificationId != 0) {
				daoManager.getNotificationDao().deleteByKey(notificationId);
				daoManager.getNotificationMessageDao().deleteByKeyInTx(daoManager.getMessageIdByNotificationId(notificationId));
				notifyManager.cancel((int) notificationId);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Clearing the active topic, and telling the companion app the same, pairs with onResume.
		preferences.setCurrentActiveTopic("");
		
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			Intent intent = new Intent("com.torderio.android.currentActiveTopic");
			intent.putExtra("topicId", "");
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Undoes what onCreate and onAttach set up: the broadcast receiver, EventBus and the
	 * call-state listener. It also stops any recording so the microphone and wake lock are freed.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		
		context.unregisterReceiver(msgReceiver);
		EventBus.getDefault().unregister(this);
		mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		localStopRecording();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		switch(motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Two clocks are kept: milliseconds for the minimum hold check and whole seconds
				// for the recorded length.
				timeStartVoice = System.currentTimeMillis();
				startRecording();
				startRecordTime =  System.currentTimeMillis() / 1000;
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	localStopRecording();
	        	break;
	        case MotionEvent.ACTION_UP:
	        	
	        	localStopRecording();
	        	
	        	long timeNow = System.currentTimeMillis();
	        	// A release within one second discards the recording. For example, pressing at
	        	// 10,000 ms and releasing at 10,800 ms gives 800 and shows the hint, and nothing
	        	// is sent.
	        	if (timeNow - timeStartVoice < 1000) {
	        		Toast.makeText(context, "Hold to send voice message", Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	
	        	stopRecordTime = System.currentTimeMillis() / 1000;
	        	// Whole-second arithmetic: a press at 10,200 ms stores 10, a release at 12,900 ms
	        	// stores 12, so recordLength is 2.
	        	recordLength = stopRecordTime - startRecordTime;
	        	
	        	generatePreSendVoiceMessage();
	            
	            break;
        }
		
		// Returning false lets the view's own touch handling run, so the pressed-colour background
		// still reacts. Because btnVoice is clickable, it also keeps receiving the later move and
		// up events.
		return false;
	}
	
	@Override
	public void onClick(final View view) {
		// Each click first queues removal of any open sticker, photo or camera picker. Branches
		// that open a new picker pass the same transaction to show, and the others commit it
		// directly.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		hidePrevFragment(ft);
		
		if (view == imgClose) {
			ft.commit();
			dismiss();
		}
		else if (view == imgInfo) {
			ft.commit();
			
			// Topic chats open the clan page for "clan" topics, or a user or alias profile built
			// from friend otherwise. When the companion app is missing, a web page opens instead.
			if (!TextUtils.isEmpty(topicId)) {
				if (topic.getType().equals("clan")) {
					if (Util.checkAppInstalled(context, "com.appota.torderio")) {
						String clanUri = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s", 
								Uri.encode(topic.getTopicId()), Uri.encode(topic.getName()), Uri.encode(pref.getAccessToken()), Uri.encode(userId));
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(clanUri));
						intent.setPackage("com.appota.torderio");
						startActivity(intent);
			        }
			        else {
			        	Util.goToTordeRioWeb(context);
			        }
				}
				else {
					TordeRioLog.d("is topic, not type clan, type = " + topic.getType());
					
					if (Util.checkAppInstalled(context, "com.appota.torderio")) {
						String userUri = "";
						
						// Whether friend has an alias decides between the alias link and the user
						// link. Both links carry the topic name as the display name.
						if (friend != null) {
							if (friend.getAliasId() != null) {
								userUri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", 
										Uri.encode(friend.getAliasId()), Uri.encode(topic.getName()), Uri.encode(pref.getAccessToken()), Uri.encode(userId));
							}
							else {
								userUri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", 
										Uri.encode(friend.getUserId()), Uri.encode(topic.getName()), Uri.encode(pref.getAccessToken()), Uri.encode(userId));
							}
						}
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(userUri));
						intent.setPackage("com.appota.torderio");
						startActivity(intent);
			        }
			        else {
			        	Util.goToTordeRioWeb(context);
			        }
				}
			}
			else {
				// One-to-one chats decide between the user link and the alias link by the route
				// recorded in oppositeUserId.
				if (Util.checkAppInstalled(context, "com.appota.torderio")) {
					String userUri;
					
					if (oppositeUserId.equals(getArguments().getString("userId"))) {
						userUri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", 
								Uri.encode(friend.getUserId()), Uri.encode(friend.getDisplayName()), Uri.encode(pref.getAccessToken()), Uri.encode(userId));
					}
					else {
						userUri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", 
								Uri.encode(friend.getAliasId()), Uri.encode(friend.getDisplayName()), Uri.encode(pref.getAccessToken()), Uri.encode(userId));
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(userUri));
					intent.setPackage("com.appota.torderio");
					startActivity(intent);
		        }
		        else {
		        	Util.goToTordeRioWeb(context);
		        }
			}
		}
		else if (view == btnKeyboard) {
			ft.commit();
			showKeyboard();
		}
		else if (view == btnSticker) {
			StickerHolderFragment fragment = StickerHolderFragment.newInstance(null);
			// The sticker picker reports its choice back as a StickerClickEvent.
			fragment.show(ft, "sticker");
		}
		else if (view == btnColor) {
			// The colour picker reports back through TextColorSelectEvent, handled by
			// selectTextColor.
			ColorPickerWindow colorPickerWindow = new ColorPickerWindow(context);
			colorPickerWindow.showAtLocation(btnColor, Gravity.NO_GRAVITY, 0, 0);
		}
		else if (view == btnPhoto) {
			PhotoPickerFragment photoPickerFragment = PhotoPickerFragment.newInstance();
			// The photo picker reports the chosen MediaStore id through SelectPhotoEvent.
			photoPickerFragment.show(ft, "photoPickerFragment");
		}
		else if (view == btnCamera) {
			// The camera opens with the saved front-camera preference.
			FloatCameraFragment floatCameraFragment = FloatCameraFragment.newInstance(preferences.isUseFrontCamera());
			floatCameraFragment.show(ft, "camera");
		}
		else if (view == btnSend) {
			ft.commit();
			
			// In "send" state an empty input is ignored. In "like" state the text is the fixed
			// "(V)", whatever the input holds.
			if (isFullyInitialized) {
				if (btnSend.getContentDescription().equals("send")) {
					if (TextUtils.isEmpty(edtInput.getText().toString())) {
						return;
					}
				}
				
				TextMessage sendMessage = new TextMessage();
				boolean alias = determineAliasOrReal(sendMessage);
				sendMessage.setType("text");
				
				long currentTime = System.currentTimeMillis();
				sendMessage.setTimestamp(Util.parseFullTime(currentTime));
				sendMessage.setMessageId(MessageGenerator.generateMessageId());
				sendMessage.setStatus(1);
				
				boolean showDivider = false;
				TextMessageItem textMessageItem;
				
				// A divider goes in when the newest row was not sent by the current user, and
				// lastMessageUserId then becomes that user.
				if (shouldShowDivider()) {
					showDivider = true;
					lastMessageUserId = preferences.getUserId();
					messageList.add(new DividerMessageItem(context));
				}
				
				if (btnSend.getContentDescription().equals("send")) {
					// Only trailing whitespace is stripped; for example "hi  \n" is sent as "hi".
					sendMessage.setText(edtInput.getText().toString().replaceAll("\\s+$", ""));
					
					// For an opaque colour such as 0xFF0000CC, toHexString gives "ff0000cc", and
					// substring(2) drops the alpha pair to leave "0000cc".
					String textColor = Integer.toHexString(selectedTextColor);
					sendMessage.setTextColor(textColor.substring(2, textColor.length()));
					textMessageItem = new TextMessageItem(context, sendMessage, ColorParser.parseColor("1d67f1"), showDivider, true, daoManager);
				}
				else {
					sendMessage.setText("(V)");
					textMessageItem = new TextMessageItem(context, sendMessage, ColorParser.parseColor("1d67f1"), showDivider, true, daoManager);
				}
				
				// The row and its database copy are added with status 1 before publishing. The
				// generated message id is what later sent or failed broadcasts match against.
				addMessageToList(textMessageItem, currentTime, true);
				sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateTextMessage(sendMessage, topic.getTopicId(), alias), sendMessage.getMessageId());
				edtInput.setText("");
			}
		}
	}
	
	@Override
	public void onRowAdditionAnimationStart() {
		
	}
	
	@Override
	public void onRowAdditionAnimationEnd() {
		
	}
	
	/**
	 * EventBus calls handlers named onEventMainThread on the main thread, so these handlers may
	 * touch views directly.
	 */
	public void onEventMainThread(Event.TextColorSelectEvent e) {
		selectTextColor(e.getPosition());
	}

	public void onEventMainThread(Event.SelectPhotoEvent e) {
		loadSelectedPhoto(e.getId());
	}
	
	public void onEventMainThread(Event.StickerClickEvent e) {
		// Handled like a text send, except no isFullyInitialized check runs here. The sticker id
		// is the content, and "sticky" is the type string the rest of the class matches on.
		StickerMessage message = new StickerMessage(e.getStickerId());
		boolean alias = determineAliasOrReal(message);
		message.setType("sticky");
		
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(Util.parseFullTime(currentTime));
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		
		boolean showDivider = false;
		
		if (shouldShowDivider()) {
			showDivider = true;
			lastMessageUserId = preferences.getUserId();
			messageList.add(new DividerMessageItem(context));
		}
		
		StickerMessageItem stickerMessageItem = 
				new StickerMessageItem(context, message, TAG, ColorParser.parseColor("1d67f1"), showDivider, true);
		
		addMessageToList(stickerMessageItem, currentTime, true);
		sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateStickerMessage(message, topic.getTopicId(), alias), message.getMessageId());
	}
	
	public void onEventMainThread(final Event.ResendMessageEvent e) {
		String type = e.getMessage().getType();
		// The alias flag comes from aliasId, since the stored message already carries its sender
		// fields from when it was first built.
		boolean alias = aliasId != null;
		
		// Each type is reset to status 1 with a fresh timestamp and published again under its
		// original message id, so the usual sent or failed broadcast updates the same row.
		if (type.equalsIgnoreCase("text")) {
			TextMessage textMessage = (TextMessage) e.getMessage();
			textMessage.setStatus(1);
			textMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateTextMessage(textMessage, topic.getTopicId(), alias), e.getMessage().getMessageId());
		}
		else if (type.equalsIgnoreCase("image")) {
			final ImageMessage imageMessage = (ImageMessage) e.getMessage();
			imageMessage.setStatus(1);
			imageMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			// Refreshes first so the pending state shows while the upload, which may be slow,
			// runs.
			adapter.notifyDataSetChanged();
			
			// An image that still has a local file is uploaded again. One that already has a
			// server URL only needs to be published.
			if (imageMessage.getLocalPath() != null && !TextUtils.isEmpty(imageMessage.getLocalPath())) {
				uploadBitmapAsync(imageMessage.getLocalPath(), "image", preferences.getAccessToken(), topic.getTopicId())
					.onSuccess(new Continuation<String, Object>() {
						@Override
						public Object then(Task<String> task) throws Exception {
							updateImageMessage(task.getResult(), imageMessage);
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
			}
			else if (imageMessage.getUrl() != null && !TextUtils.isEmpty(imageMessage.getUrl())) {
				sendUploadedImageMessage(imageMessage);
			}
		}
		else if (type.equalsIgnoreCase("sticky")) {
			StickerMessage stickerMessage = (StickerMessage) e.getMessage();
			stickerMessage.setStatus(1);
			stickerMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateStickerMessage(stickerMessage, topic.getTopicId(), alias), e.getMessage().getMessageId());
		}
		else if (type.equalsIgnoreCase("voice")) {
			VoiceMessage voiceMessage = (VoiceMessage) e.getMessage();
			voiceMessage.setStatus(1);
			voiceMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateVoiceMessage(voiceMessage, topic.getTopicId(), alias), e.getMessage().getMessageId());
		}
		
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(final Event.DeleteMessageEvent e) {
		// Only the first row with a matching id is removed. The database delete and the refresh
		// run afterwards on the UI thread.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (MessageItem messageItem : messageList) {
					if (e.getMessage().getMessageId().equalsIgnoreCase(messageItem.getMessage().getMessageId())) {
						messageList.remove(messageItem);
						break;
					}
				}
				
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				conversationManager.deleteMessage(e.getMessage().getMessageId());
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * Both are bound to this fragment's views; the runnable checks for a missing status view
	 * before hiding it.
	 */
	private final Handler connectionStatusHandler = new Handler();
	private final Runnable hideConnectionStatusRunnable = new Runnable() {
		@Override
		public void run() {
			if (layoutConnectionStatus != null)
				layoutConnectionStatus.setVisibility(View.GONE);
	    }
	};
	
	private void hideConnectionStatus() {
		// Removing the pending hide before posting a new one restarts the 3-second delay. A
		// connected event at 0 s followed by a lost event at 2 s therefore hides the bar at 5 s,
		// not at 3 s.
		connectionStatusHandler.removeCallbacks(hideConnectionStatusRunnable);
		connectionStatusHandler.postDelayed(hideConnectionStatusRunnable, 3000);
	}

	/**
     * register chat receiver
     */
    private void registerChatReceiver() {
    	// One receiver handles every chat-service broadcast for this screen. Connection states
    	// drive the coloured status bar, publish results update row status, and arriving payloads
    	// become rows. Connected and connection-lost states hide themselves after a delay, while
    	// connecting and no-connection stay on screen.
    	if (!isMsgReceiverRegistered) {
    		msgReceiver = new MainBroadcastReceiver() {
    			@Override
    			public void gotBroadcast(Context context, Intent intent) {
    				Bundle bundle = intent.getExtras();
    				
    				switch(bundle.getInt("msgtype")) {
    					case ChatService.MQTT_CONNECTED:
    						if (layoutConnectionStatus != null) {
    							textConnectionStatus.setText(daoManager.getStringByKey("chat_connected", language));
    							layoutConnectionStatus.setVisibility(View.VISIBLE);
    							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor("009900"));
    							hideConnectionStatus();
    						}
    						
    						break;
    						
    					case ChatService.MSG_MQTT_CONNECTING:
    						if (layoutConnectionStatus != null) {
    							textConnectionStatus.setText(daoManager.getStringByKey("connecting", language));
    							layoutConnectionStatus.setVisibility(View.VISIBLE);
    							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor("f59105"));
    						}
    						
    						break;
    						
    					case ChatService.MQTT_CONNECTION_LOST:
    						if (layoutConnectionStatus != null) {
    							textConnectionStatus.setText(daoManager.getStringByKey("connection_lost", language));
    							layoutConnectionStatus.setVisibility(View.VISIBLE);
    							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor("d81e3d"));
    							hideConnectionStatus();
    						}
    						
    						break;
    						
    					case ChatService.MQTT_NO_CONNECTION:
    						if (layoutConnectionStatus != null) {
    							textConnectionStatus.setText(daoManager.getStringByKey("no_internet_connection", language));
    							layoutConnectionStatus.setVisibility(View.VISIBLE);
    							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor("d81e3d"));
    						}
    						
    						break;
    						
    					case ChatService.MQTT_UNSUBSCRIBE: {
    						// An unsubscribe for this topic means the user has left it: listeners
    						// get a LeaveGroupEvent and the dialog closes.
    						String topicPathSub = bundle.getString("arg1");
    						String topicId = bundle.getString("arg2");
    						TordeRioLog.d(context, "MQTT unsubscribe " + topicPathSub + ", " + topicId);
    						
    						if (TextUtils.equals(topicId, topic.getTopicId())) {
    							EventBus.getDefault().post(new Event.LeaveGroupEvent(topic));
    							dismiss();
    						}
    						
    						break;
    					}
    						
    					case ChatService.MQTT_PUBLISH_SENT:
    						TordeRioLog.d(context, "MQTT message sent " + bundle.getString("arg1"));
    						// arg1 carries the message id given as arg3 when the message was
    						// published.
    						processSuccessMessage(bundle.getString("arg1"));
    						break;
    						
    					case ChatService.MQTT_PUBLISH_FAILED:
    						processFailMessage(bundle);
    						break;
    						
    					case ChatService.MQTT_PUBLISH_ARRIVED:
    						// Arrivals before the topic is known are dropped, since every branch
    						// below compares against topic.
    						if (!isFullyInitialized) {
    							return;
    						}
    						
    						String payload = bundle.getString("arg2");
    						
    						try {
								JSONObject jsonObject = new JSONObject(payload);
								
								// Only envelopes of type "MESSAGE" are read, and each branch also
								// requires the inner topicId to match this topic.
								if (TextUtils.equals(jsonObject.getString("type"), "MESSAGE")) {
									JSONObject data = jsonObject.getJSONObject("data");
									String topicId = data.getString("topicId");
									String type = data.getString("type");
									
									// Membership changes become action rows. They are shown with a
									// zero time and never written to the database here.
									if (TextUtils.equals(topicId, topic.getTopicId()) && (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user") 
											|| type.equalsIgnoreCase("left"))) {
										TextMessage receivedMessage = new TextMessage();
										receivedMessage.setText(data.getString("text"));
										receivedMessage.setTimestamp(data.getString("timestamp"));
										receivedMessage.setType(type);
										
										if (data.has("messageId")) {
											receivedMessage.setMessageId(data.getString("messageId"));
										}
										
										ActionMessageItem actionMessageItem = new ActionMessageItem(context, receivedMessage);
										addMessageToList(actionMessageItem, 0, false);
									}
									else if (type.equalsIgnoreCase("read")) {
										if (TextUtils.equals(topicId, topic.getTopicId())) {
											String readMessageId = data.getString("read_messageId");
											
											TordeRioLog.d(context, "read=" + readMessageId + ", last=" + afterMessageId);
											
											// A receipt counts only when it names afterMessageId,
											// the newest message confirmed on this device.
											// Receipts for older messages are ignored.
											if (TextUtils.equals(readMessageId, afterMessageId)) {
												JSONObject fromObj = data.getJSONObject("from");
												String fromUserId;
												
												if (fromObj.has("aliasId")) {
													fromUserId = fromObj.getString("aliasId");
												}
												else {
													fromUserId = fromObj.getString("userId");
												}
												
												String fromUserName = fromObj.getString("fullname");
												
												// The reader is compared with the current identity,
												// the alias when the topic has one or the user id
												// otherwise, so a receipt from the user's own
												// account never shows as seen.
												if (topic.getAliasId() == null) {
													if (!TextUtils.equals(fromUserId, userId)) {
														processSeenMessage(fromUserName);
													}
												}
												else {
													if (!TextUtils.equals(fromUserId, topic.getAliasId())) {
														processSeenMessage(fromUserName);
													}
												}
											}
										}
									}
									else {
										if (TextUtils.equals(topicId, topic.getTopicId())) {
											processReceivedMessage(data);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
    						
    						break;
    				}
    			}
    		};
    	    // The flag set here is what stops a second registration from another
    	    // registerChatReceiver call.
    	    Util.registerAppReceiver(context, msgReceiver, new IntentFilter(ChatService.MESSAGE_RECEIVER_ACTION));
    	    isMsgReceiverRegistered = true;
    	}
    }
	
	/**
	 * The sender's alias id is used when present, otherwise the user id. That id is compared with
	 * lastMessageUserId to insert a divider, and with the current identity to work out whether the
	 * message is the user's own. The send/like icon is refreshed afterwards unless the user is
	 * typing.
	 */
	private void processReceivedMessage(JSONObject data) {
		try {
			String type = data.getString("type");
			JSONObject from = data.getJSONObject("from");
			String messageId = data.getString("messageId");
			String fromUserId;
			boolean isAlias;
			
			if (from.has("aliasId")) {
				fromUserId = from.getString("aliasId");
				isAlias = true;
			}
			else {
				fromUserId = from.getString("userId");
				isAlias = false;
			}
			
			String fromUserName = from.getString("fullname");
			boolean showDivider = false;
			
			if (!TextUtils.equals(fromUserId, lastMessageUserId)) {
				showDivider = true;
				lastMessageUserId = fromUserId;
				messageList.add(new DividerMessageItem(context));
			}
			
			if (isAlias) {
				if (TextUtils.equals(fromUserId, topic.getAliasId())) {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, true, true);
				}
				else {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, true, false);
				}
			}
			else {
				if (TextUtils.equals(fromUserId, userId)) {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, false, true);
				}
				else {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, false, false);
				}
			}
			
			// The icon changes only when the input is empty, so text being typed keeps its send
			// button.
			if (TextUtils.isEmpty(edtInput.getText().toString())) {
				if (topic.getAliasId() != null) {
					if (lastMessageUserId.equals(topic.getAliasId())) {
						iconSend.setImageBitmap(
								Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
						btnSend.setContentDescription("send");
			    	}
			    	else {
			    		iconSend.setImageBitmap(
			    				Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
			    		btnSend.setContentDescription("like");
			    	}
				}
				else {
	    			if (lastMessageUserId.equals(preferences.getUserId())) {
	    				iconSend.setImageBitmap(
	    						Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
	    				btnSend.setContentDescription("send");
			    	}
			    	else {
			    		iconSend.setImageBitmap(
			    				Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
			    		btnSend.setContentDescription("like");
			    	}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the row for one arriving message of type text, sticky, image or voice; any other type
	 * adds nothing. The timestamp is the local receive time, status is 0, and rows are not written
	 * to the database here. A message whose id is already listed is skipped by addMessageToList.
	 */
	private void addMessageReceived(String type, String messageId, JSONObject data, String fromUserId, String fromUserName, 
			boolean showDivider, boolean isAlias, boolean byMe) throws JSONException {
		
		if (TextUtils.equals(type, "text")) {
			TextMessage receivedMessage = new TextMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setText(data.getString("text"));
			
			if (data.has("textColor")) {
				receivedMessage.setTextColor(data.getString("textColor"));
			}
			else {
				// Text without a colour field falls back to "000000".
				receivedMessage.setTextColor("000000");
			}
			
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setType("text");
			
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			
			TextMessageItem textMessageItem = new TextMessageItem(context, receivedMessage,
				ColorParser.parseColor("8E8E93"), showDivider, false, daoManager);
			
			addMessageToList(textMessageItem, currentTime, false);
		}
		else if (TextUtils.equals(type, "sticky")) {
			StickerMessage receivedMessage = new StickerMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setStickerId(data.getString("emojiId"));
			receivedMessage.setType("sticky");
			
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			
			StickerMessageItem stickerMessageItem = new StickerMessageItem(context, receivedMessage, TAG,
				ColorParser.parseColor("8E8E93"), showDivider, false);
			
			addMessageToList(stickerMessageItem, currentTime, false);
		}
		else if (TextUtils.equals(type, "image")) {
			ImageMessage receivedMessage = new ImageMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setAttachmentId(data.getString("attachmentId"));
			receivedMessage.setHeight(data.getInt("height"));
			receivedMessage.setThumb(data.getString("thumb"));
			receivedMessage.setUrl(data.getString("url"));
			receivedMessage.setWidth(data.getInt("width"));
			receivedMessage.setType("image");
			
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			
			ImageMessageItem imageMessageItem = new ImageMessageItem(activity, receivedMessage,
				ColorParser.parseColor("8E8E93"), showDivider, false);
			
			addMessageToList(imageMessageItem, currentTime, false);
		}
		else if (TextUtils.equals(type, "voice")) {
			VoiceMessage receivedMessage = new VoiceMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setAttachmentId(data.getString("attachmentId"));
			receivedMessage.setUrl(data.getString("url"));
			receivedMessage.setLength(data.getLong("length"));
			receivedMessage.setType("voice");
			
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			
			VoiceMessageItem voiceMessageItem = new VoiceMessageItem(activity, receivedMessage,
				ColorParser.parseColor("8E8E93"), showDivider, false);
			
			addMessageToList(voiceMessageItem, currentTime, false);
		}
	}
	
	/**
	 * Compares message ids from the end of the list backwards, so a recent duplicate is found
	 * after only a few steps.
	 */
	private boolean containsMessage(MessageItem message) {
		boolean found = false;
		Message msg = message.getMessage();
		MessageItem item;
		
		int size = messageList.size();
		for (int i = size - 1; i >= 0; i--) {
			item = messageList.get(i);
			
			if (msg.getMessageId().equals(item.getMessage().getMessageId())) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Skips any row whose message id is already listed, for example one added locally before it
	 * comes back from the server. Only new rows reach listView and, when addToDB is true, the
	 * database with status 1. The currentTime argument is not read.
	 */
	private void addMessageToList(final MessageItem message, final long currentTime, final boolean addToDB) {
		Task.call(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return containsMessage(message);
			}
		}).onSuccess(new Continuation<Boolean, Void>() {
			@Override
			public Void then(Task<Boolean> task) throws Exception {
				if (task.getResult()) {
					Log.d(TAG, "Message already added");
				}
				else {
					listView.addRow(message);
					
					if (addToDB) {
						conversationManager.addMessageToDB(message.getMessage(), 1, topic.getTopicId());
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * send message by broadcast
	 * @param msgtype type of message
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
	    // Hands the request to the chat service as a broadcast limited to this app's package: arg1
	    // is the publish path, arg2 the payload and arg3 the message id. The fragment's own
	    // receiver uses the same action but has no MQTT_PUBLISH case.
	    Intent i = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
	    Bundle b = new Bundle();
	    b.putInt("msgtype", msgtype);
	    b.putString("arg1", arg1);
	    b.putString("arg2", arg2);
	    b.putString("arg3", arg3);
	    i.putExtras(b);
	    i.setPackage(context.getPackageName());
	    context.sendBroadcast(i);
	}
	
	private void processSeenMessage(String seenName) {
		// The old seen row is removed so that the single refreshed row always sits at the end of
		// the list.
		if (seenMessageItem != null) {	
			messageList.remove(seenMessageItem);
		}
		
		if (!seenList.contains(seenName)) {
			seenList.add(seenName);
		}
		
		// Every collected name goes to ConversationManager.getSeenMessage. Two readers A and B
		// therefore give one row built from both names rather than two rows.
		seenMessageItem = new SeenMessageItem(context, ConversationManager.getSeenMessage(context, seenList));
		messageList.add(messageList.size(), seenMessageItem);
		adapter.notifyDataSetChanged();
	}
	
	private void processSuccessMessage(final String messageId) {
		// The first row whose id matches is marked as sent (status 0) with a fresh timestamp, in
		// memory and in the database. Its id becomes afterMessageId, so a later read receipt for
		// it shows the seen row.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (MessageItem messageItem : messageList) {
					Message message = messageItem.getMessage();
					
					if (messageId.equalsIgnoreCase(message.getMessageId())) {
						message.setStatus(0);
						message.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
						conversationManager.updateMessage(messageId, 0);
						afterMessageId = messageId;
						break;
					}
				}
				
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void processFailMessage(Bundle bundle) {
		// The matching row gets status 2 in memory and in the database. Nothing is sent again
		// until a ResendMessageEvent arrives.
		final String messageId = bundle.getString("arg1");
		
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (MessageItem messageItem : messageList) {
					Message message = messageItem.getMessage();
					
					if (messageId.equalsIgnoreCase(message.getMessageId())) {
						message.setStatus(2);
						conversationManager.updateMessage(messageId, 2);
						break;
					}
				}
				
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	private boolean shouldShowDivider() {
		// Compares with the current user id even in alias chats, in which case lastMessageUserId
		// holds the alias id.
		return !TextUtils.equals(lastMessageUserId, preferences.getUserId());
	}
	
	private boolean determineAliasOrReal(Message message) {
		// Fills the sender fields and returns true when sending under the topic's alias. Without
		// an alias, the user id and display name come from preferences.
		boolean isAlias;
		
		if (aliasId == null) {
			message.setFromUserId(preferences.getUserId());
			message.setFromUserName(preferences.getDisplayName());
			isAlias = false;
		}
		else {
			message.setFromAliasId(topic.getAliasId());
			message.setFromUserName(topic.getAliasName());
			isAlias = true;
		}
		
		return isAlias;
	}
	
	/**
	 * show keyboard for sending text message
	 */
	private void showKeyboard() {
		// The field is made focusable before focus is requested. In landscape the keyboard is
		// forced open, because an implicit request may be ignored there.
		edtInput.setVisibility(EditText.VISIBLE);
		edtInput.setFocusableInTouchMode(true);
		edtInput.requestFocus();
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMethodManager.showSoftInput(edtInput, InputMethodManager.SHOW_FORCED);
		}
		else {
			inputMethodManager.showSoftInput(edtInput, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * A stored participant list skips the network entirely. An empty one triggers a request whose
	 * success saves the list and continues into the same checkTopicSubType step.
	 */
	private void getUserList(String topicId, int limit) {
		userList = conversationManager.getTopicUserList(topicId);
		
		if (userList.size() == 0) {
			networkOperator.getListUserInChat(TAG, topicId, "", limit, getUsersSuccess(topicId), requestError());
		}
		else {
			checkTopicSubType();
		}
	}
	
	private void checkTopicSubType() {
		// For "alias_alias" and "user_alias" topics, the participant row whose userId matches the
		// current user supplies that user's alias. The topic, the database and the input hint are
		// then updated with it.
		if (!(TextUtils.isEmpty(topic.getSubType())) && topic.getSubType() != null) {
			if (topic.getSubType().equalsIgnoreCase("alias_alias") 
				|| topic.getSubType().equalsIgnoreCase("user_alias")) {
				
				for (UserEntity user : userList) {
					if (user.getUserId() != null && user.getUserId().equals(preferences.getUserId())) {
						topic.setAliasId(user.getAliasId());
				        topic.setAliasAvatar(user.getAvatar());
				        topic.setAliasName(user.getDisplayName());
				        
				        Alias alias = new Alias();
				        alias.setAliasId(user.getAliasId());
				        alias.setAvatar(user.getAvatar());
				        alias.setAliasName(user.getDisplayName());
				        
				        conversationManager.updateTopicAlias(topic.getTopicId(), alias);
				        edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), alias.getAliasName()));
					}
				}
			}
		}
		
		// No break exists, so when several participants qualify the last one in the list becomes
		// friend.
		for (UserEntity user : userList) {
			if (user.getAliasId() != null) {
				if (!user.getAliasId().equals(topic.getAliasId())) {
					friend = user;
					TordeRioLog.d("Friend: " + friend.getDisplayName());
				}
			}
			else {
				if (!user.getUserId().equals(preferences.getUserId())) {
					friend = user;
					TordeRioLog.d("Friend: " + friend.getDisplayName());
				}
			}
		}
		
		// History is loaded only after participants are known; messageDbOffset is 0 on the first
		// pass.
		getCachedChatHistory(messageDbOffset);
	}
	
	/**
	 * get user list
	 */
	private Response.Listener<JSONObject> getUsersSuccess(final String topicId) {
		// The response is parsed without a status check, saved under the topic id and then handled
		// by checkTopicSubType.
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get list user chat success");
				TordeRioLog.d(response.toString());
				
				userList = JSONUtil.parseChatUserList(response);
				conversationManager.saveTopicUserList(topicId, userList);
				checkTopicSubType();
			}
		};
	}
	
	/**
	 * Reads the database page in the background and handles it on the UI thread. A non-empty page
	 * is shown at once, then the network fills gaps on either side. An empty page sends a
	 * load-more to the network for older history, or starts a plain first load otherwise.
	 */
	private void getCachedChatHistory(final int offset) {
		Task.callInBackground(new Callable<List<Message>>() {
			@Override
			public List<Message> call() throws Exception {
				return conversationManager.getCachedChatHistory(topic.getTopicId(), offset);
			}
		}).onSuccess(new Continuation<List<Message>, Object>() {
			@Override
			public Object then(Task<List<Message>> task) throws Exception {
				List<Message> messageList = task.getResult();
				
				if (messageList.size() > 0) {
					TordeRioLog.d(context, "load more from db");
					cachedMessageSize = messageList.size();
					processShowMessages(messageList, false);
					
					beforeMessageId = getBeforeMessageId(messageList);
					
					// A page of fewer than 10 rows also asks the network for messages older than
					// the oldest cached one.
					if (messageList.size() < 10) {
						TordeRioLog.d("message from db < 10. beforeMessageId = " + beforeMessageId);
						getChatHistory(beforeMessageId, "");
					}
					
					// A non-empty stored after-id also asks the network for anything newer than
					// it.
					afterMessageId = conversationManager.getAfterMessageId(topic.getTopicId());
					
					if (!TextUtils.isEmpty(afterMessageId)) {
						TordeRioLog.d("afterMessageId = " + afterMessageId);
						getChatHistory("", afterMessageId);
					}
				}
				else {
					if (isLoadMore) {
						TordeRioLog.d(context, "load more from network");
						getChatHistory(beforeMessageId, "");
					}
					else {
						TordeRioLog.d(context, "load from network");
						getChatHistory("", "");
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	private String getBeforeMessageId(List<Message> messageList) {
		// Collections.min with the time comparator picks the earliest message. For timestamps at
		// 100 s, 50 s and 80 s it returns the one at 50 s, and equal times keep the first in list
		// order.
		return Collections.min(messageList, new MessageTimeComparator()).getMessageId();
	}
	
	/**
	 * Orders messages by Util.getFullUnixTime of their timestamp strings, returning 1, -1 or 0.
	 */
	private class MessageTimeComparator implements Comparator<Message> {
		@Override
	    public int compare(Message m1, Message m2) {
			if (Util.getFullUnixTime(m1.getTimestamp()) > Util.getFullUnixTime(m2.getTimestamp())) {
				return 1;
			}
			
			return Util.getFullUnixTime(m1.getTimestamp()) < Util.getFullUnixTime(m2.getTimestamp()) ? -1 : 0;
		}
	}
	
	/**
	 * get chat history 
	 * @param beforeId
	 * @param afterId
	 */
	private void getChatHistory(String beforeId, String afterId) {
		// Exactly one of beforeId or afterId is set, or both are empty for a first load.
		networkOperator.getChatHistory(TAG, topic.getTopicId(),
				cursor, beforeId, afterId, 1, getChatHistorySuccess(), requestError());
	}
	
	/**
	 * get chat history listener
	 */
	private Response.Listener<JSONObject> getChatHistorySuccess() {
		// Every network page is handled with after set to false, so it is inserted from index 0
		// upward.
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get chat history success");
				TordeRioLog.d(context, response.toString());
				
				showMessages(response, false);
			}
		};
	}
	
	/**
	 * request error listener
	 */
	private Response.ErrorListener requestError() {
		// Shared by topic, participant and history requests. It only ends the loading state
		// through showMessages(null, ...).
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				TordeRioLog.i(context, "request error");
				error.printStackTrace();
				showMessages(null, false);
			}
		};
	}
	
	/**
	 * show messages 
	 * @param response json object message
	 */
	private void showMessages(JSONObject response, boolean after) {
		// The loading UI is always ended first, even when the response is missing or not
		// successful. Rows are added only when status is true, errorCode is 0 and at least one
		// message parses.
		if (isLoadMore) {
			progressBarLoadMore.setVisibility(ProgressBar.GONE);
		}
		
		loading.setVisibility(ProgressBar.GONE);
		edtInput.setEnabled(true);
		
		if (response != null) {
			try {
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");
				
				if (status && errorCode == 0) {
					List<Message> messageList = JSONUtil.parseMessages(response);
					
					if (messageList.size() > 0) {
						processShowMessages(messageList, after);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * process show messages
	 * @param messageList
	 */
	private void processShowMessages(final List<Message> messageList, final boolean after) {
		// Inserts a batch into messageList, places divider rows between runs from different
		// senders, and keeps the visible scroll position. It also updates the before or after id
		// and the send icon. The parameter shadows the field of the same name, which is why the
		// field is written as this.messageList.
		if (TextUtils.isEmpty(lastMessageUserId)) {
			// Only the first batch seeds lastMessageUserId, from its last element, so older pages
			// never change who counts as the newest sender.
			if (messageList.get(messageList.size()-1).getFromAliasId() != null) {
				lastMessageUserId = messageList.get(messageList.size()-1).getFromAliasId();
			}
			else {
				lastMessageUserId = messageList.get(messageList.size()-1).getFromUserId();
			}
		}
		
		// The current scroll position is recorded so it can be restored once the rows above it
		// grow.
		int index = listView.getLastVisiblePosition();
		int top;
		View v = listView.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		
		if (messageList.size() != 0) {		
			for (Message message : messageList) {
				messages.add(message);
			}
			
			int size = messages.size();
			
			//after message mean add from bottom
			if (after) {
				// For a batch added after existing content, insertion starts below the cached
				// page, and each message is also stored with status 0.
				addIndex = cachedMessageSize;
				TordeRioLog.d(context, "Add: " + addIndex);
			}
			
			for (int i = 0; i < size; i++) {
				Message message = messages.get(i);
				
				if (after) {
					conversationManager.addMessageToDB(message, 0, topicId);
				}
				
				String type = message.getType();
				boolean showDivider = false;
				
				// A change of sender, counted by alias id when present and by user id otherwise,
				// inserts a divider before the message and updates firstMessageUserId.
				if (message.getFromAliasId() != null) {
					if (!TextUtils.equals(message.getFromAliasId(), firstMessageUserId)) {
						showDivider = true;
						firstMessageUserId = message.getFromAliasId();
						this.messageList.add(addIndex, new DividerMessageItem(context));
						addIndex++;
					}
				}
				else {
					if (!TextUtils.equals(message.getFromUserId(), firstMessageUserId)) {
						showDivider = true;
						firstMessageUserId = message.getFromUserId();
						this.messageList.add(addIndex, new DividerMessageItem(context));
						addIndex++;
					}
				}
				
				if (TextUtils.equals(type, "text")) {
					TextMessageItem textMessageItem;
					
					// Own messages are recognised by user id in normal chats and by alias id in
					// alias chats. They get the outgoing colour and flag, and all others get the
					// incoming ones.
					if (aliasId == null) {
						if (TextUtils.equals(userId, message.getFromUserId())) {
							textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor("1d67f1"), showDivider, true, daoManager);
							Log.d(TAG, message.getFromUserId() + " == " + userId + ", " + ((TextMessage) message).getText());
						}
						else {
							textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor("8E8E93"), showDivider, false, daoManager);
							Log.d(TAG, message.getFromUserId() + " != " + userId + ", " + ((TextMessage) message).getText());
						}
					}
					else {
						Log.d(TAG, aliasId + " == " + message.getFromAliasId());
						
						if (TextUtils.equals(aliasId, message.getFromAliasId())) {
							textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor("1d67f1"), showDivider, true, daoManager);
						}
						else {
							textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor("8E8E93"), showDivider, false, daoManager);
						}
					}
					
					this.messageList.add(addIndex, textMessageItem);
					addIndex++;
				}
				else if (TextUtils.equals(type, "add_user") || TextUtils.equals(type, "kick_user")) {
					ActionMessageItem actionMessageItem = new ActionMessageItem(context, (TextMessage) message);
					this.messageList.add(addIndex, actionMessageItem);
					addIndex++;
				}
				else if (TextUtils.equals(type, "sticky")) {
					StickerMessageItem stickerMessageItem;
					
					if (aliasId == null) {
						if (TextUtils.equals(userId, message.getFromUserId())) {
							stickerMessageItem = 
									new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor("1d67f1"), showDivider, true);
						}
						else {
							stickerMessageItem = 
									new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor("8E8E93"), showDivider, false);
						}
					}
					else {
						if (TextUtils.equals(aliasId, message.getFromAliasId())) {
							stickerMessageItem = 
									new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor("1d67f1"), showDivider, true);
						}
						else {
							stickerMessageItem = 
									new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor("8E8E93"), showDivider, false);
						}
					}
					
					this.messageList.add(addIndex, stickerMessageItem);
					addIndex++;
				}
				else if (TextUtils.equals(type, "image")) {
					ImageMessageItem imageMessageItem;
					
					if (aliasId == null) {
						if (TextUtils.equals(userId, message.getFromUserId())) {
							imageMessageItem = 
								new ImageMessageItem(activity, (ImageMessage) message, ColorParser.parseColor("1d67f1"), showDivider, true);
						}
						else {
							imageMessageItem = 
								new ImageMessageItem(activity, (ImageMessage) message, ColorParser.parseColor("8E8E93"), showDivider, false);
						}
					}
					else {
						if (TextUtils.equals(aliasId, message.getFromAliasId())) {
							imageMessageItem = 
								new ImageMessageItem(activity, (ImageMessage) message, ColorParser.parseColor("1d67f1"), showDivider, true);
						}
						else {
							imageMessageItem = 
								new ImageMessageItem(activity, (ImageMessage) message, ColorParser.parseColor("8E8E93"), showDivider, false);
						}
					}
					
					this.messageList.add(addIndex, imageMessageItem);
					addIndex++;
				}
				else if (TextUtils.equals(type, "voice")) {
					VoiceMessageItem voiceMessageItem;
					
					if (aliasId == null) {
						if (TextUtils.equals(userId, message.getFromUserId())) {
							voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message, ColorParser.parseColor("1d67f1"), showDivider, true);
						}
						else {
							voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message, ColorParser.parseColor("8E8E93"), showDivider, false);
						}
					}
					else {
						if (TextUtils.equals(aliasId, message.getFromAliasId())) {
							voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message, ColorParser.parseColor("1d67f1"), showDivider, true);
						}
						else {
							voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message, ColorParser.parseColor("8E8E93"), showDivider, false);
						}
					}
					
					this.messageList.add(addIndex, voiceMessageItem);
					addIndex++;
				}
			}
			
			if (!after) {
				// Without after, the first message of this batch becomes beforeMessageId. With
				// after, the last one becomes afterMessageId.
				beforeMessageId = messages.get(0).getMessageId();
			}
			else {
				afterMessageId = messages.get(messages.size()-1).getMessageId();
			}
			
			adapter.notifyDataSetChanged();
			// The old position is shifted by the batch size. For example, last visible position 5
			// plus 10 messages selects position 15 at the previous offset of the first child.
			index += messages.size();
			listView.setSelectionFromTop(index, top);
			
			messages.clear();
			addIndex = 0;
			
			// The next older batch is compared against this batch's first message, so a divider
			// lands where the two meet.
			firstMessageUserId = messageList.get(0).getFromUserId();
			
			// a text being written keeps its send button
			if (TextUtils.isEmpty(edtInput.getText().toString())) {
				if (topic.getAliasId() != null) {
					if (TextUtils.equals(lastMessageUserId, topic.getAliasId())) {
						iconSend.setImageBitmap(
								Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
						btnSend.setContentDescription("send");
			    	}
			    	else {
			    		iconSend.setImageBitmap(
			    				Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
			    		btnSend.setContentDescription("like");
			    	}
				}
				else {
	    			if (TextUtils.equals(lastMessageUserId, preferences.getUserId())) {
	    				iconSend.setImageBitmap(
	    						Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
	    				btnSend.setContentDescription("send");
			    	}
			    	else {
			    		iconSend.setImageBitmap(
			    				Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
			    		btnSend.setContentDescription("like");
			    	}
				}
			}
		}
		else {
			if (isLoadMore) {
				// When a load-more finds nothing, the scroll listener is removed so no further
				// page is requested.
				listView.setOnScrollListener(null);
			}
		}
	}
	
	/**
	 * Safe to call repeatedly, because everything happens only while mRecorder is set. It is
	 * called on release, cancel, recorder errors, incoming calls and onDetach.
	 */
	private void localStopRecording() {
        if (mRecorder != null) {
            try {
            	mRecorder.stop();
            } catch (RuntimeException e) {
            	// stop() throws when called right after start()
            }
            
            mRecorder.release();
            mRecorder = null;
            
            if (mWakeLock.isHeld()) {
            	mWakeLock.release();
            }
        }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * When the newest row is the user's own, the button stays "send" whatever is typed. Otherwise
	 * it shows "like" for blank or whitespace-only input and "send" once there is visible text.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		if (topic.getAliasId() != null) {
			if (TextUtils.equals(lastMessageUserId, topic.getAliasId())) {
				iconSend.setImageBitmap(
						Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
				btnSend.setContentDescription("send");
	    	}
	    	else {
	    		if (TextUtils.isEmpty(editable.toString().trim())) {
	    			iconSend.setImageBitmap(
	    					Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
	    			btnSend.setContentDescription("like");
	    		}
	    		else {
	    			iconSend.setImageBitmap(
		    				Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
	    			btnSend.setContentDescription("send");
	    		}
	    	}
		}
		else {
			if (TextUtils.equals(lastMessageUserId, preferences.getUserId())) {
				iconSend.setImageBitmap(
						Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
				btnSend.setContentDescription("send");
	    	}
	    	else {
	    		if (TextUtils.isEmpty(editable.toString().trim())) {
	    			iconSend.setImageBitmap(
	    					Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
	    			btnSend.setContentDescription("like");
	    		}
	    		else {
	    			iconSend.setImageBitmap(
		    				Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
	    			btnSend.setContentDescription("send");
	    		}
	    	}
		}
	}

	@Override
	public void onReverseLoadMore() {
		// The offset is advanced before the read, so the first load-more reads from 20.
		isLoadMore = true;
		progressBarLoadMore.setVisibility(ProgressBar.VISIBLE);
		messageDbOffset += 20;
		getCachedChatHistory(messageDbOffset);
	}
	
	/**
	 * get topic info
	 * @param topicId
	 */
	private void getTopicInfo(String topicId) {
		// A topic stored in the database is used at once and never fetched again here. Otherwise
		// the network is asked and getTopicInfoSuccess continues the same setup.
		TordeRioLog.d("get topic info");
		
		topic = conversationManager.getTopicById(topicId);
		
		if (topic == null) {
			networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(), requestError());
		}
		else {
			isFullyInitialized = true;
			
			aliasId = topic.getAliasId();
			
			if (aliasId != null) {
				edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
			}
			else {
				edtInput.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
			}
			
			preferences.setCurrentActiveTopic(topicId);
			
			imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());
			getUserList(topicId, 200);
		}
	}
	
	/**
	 * Mirrors chatInfoListener for topic-id chats. It parses the topic, sets the alias and hint,
	 * stores the topic, marks it active, shows the header image and loads participants. An
	 * unsuccessful status is silently ignored here.
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get topic info success");
				TordeRioLog.d(context, response.toString());
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					
					if (status && errorCode == 0) {
						topic = JSONUtil.parseTopicInfo(response);
						
						aliasId = topic.getAliasId();
						
						if (aliasId != null) {
							edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
						}
						else {
							edtInput.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
						}
						
						isFullyInitialized = true;
						//add topic to DB
						conversationManager.addTopicToDB(topic);
						preferences.setCurrentActiveTopic(topic.getTopicId());
						
						imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());
						getUserList(topicId, 200);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Positions 0 to 5 map to a colour, an icon and a saved name. Any other position leaves all
	 * three unchanged but still reapplies the current colour to the input field.
	 */
	private void selectTextColor(int position) {
		switch (position) {
			case 0:
				selectedTextColor = ColorParser.parseColor("000000");
				
				imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_black.png")));
				preferences.saveTextColor("black");
				break;
				
			case 1:
				selectedTextColor = ColorParser.parseColor("0000cc");
				
				imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_blue.png")));
				preferences.saveTextColor("blue");
				break;
				
			case 2:
				selectedTextColor = ColorParser.parseColor("009900");
				
				imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_green.png")));
				preferences.saveTextColor("green");
				break;
				
			case 3:
				selectedTextColor = ColorParser.parseColor("d81e3d");
				
				imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_red.png")));
				preferences.saveTextColor("red");
				break;
				
			case 4:
				selectedTextColor = ColorParser.parseColor("f59105");
				
				imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_yellow.png")));
				preferences.saveTextColor("yellow");
				break;
				
			case 5:
				selectedTextColor = ColorParser.parseColor("9900cc");
				
				imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_purple.png")));
				preferences.saveTextColor("purple");
				break;
		}
		
		edtInput.setTextColor(selectedTextColor);
	}

	/**
	 * Reverse of selectTextColor. An unknown saved name leaves selectedTextColor unchanged, which
	 * is 0 on the first call, and leaves the icon set in setContentView.
	 */
	private void getTextColor() {
		String textColor = preferences.getTextColor();
		
		if (textColor.equalsIgnoreCase("black")) {
			selectedTextColor = ColorParser.parseColor("000000");
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_black.png");
		}
		else if (textColor.equalsIgnoreCase("blue")) {
			selectedTextColor = ColorParser.parseColor("0000cc");
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_blue.png");
		}
		else if (textColor.equalsIgnoreCase("green")) {
			selectedTextColor = ColorParser.parseColor("009900");
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_green.png");
		}
		else if (textColor.equalsIgnoreCase("red")) {
			selectedTextColor = ColorParser.parseColor("d81e3d");
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_red.png");
		}
		else if (textColor.equalsIgnoreCase("yellow")) {
			selectedTextColor = ColorParser.parseColor("f59105");
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_yellow.png");
		}
		else if (textColor.equalsIgnoreCase("purple")) {
			selectedTextColor = ColorParser.parseColor("9900cc");
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_purple.png");
		}
	}

	/**
	 * The row is added first with status 1 and the local file path as its URL. The upload then
	 * runs in the background, and its result replaces the URL and publishes, or marks the row as
	 * failed.
	 */
	private void generatePreSendVoiceMessage() {
		final VoiceMessage message = new VoiceMessage();
		determineAliasOrReal(message);
		
		message.setType("voice");
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(Util.parseFullTime(currentTime));
		message.setLength(recordLength);
		message.setUrl(currentRecordFileName);
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		
		boolean showDivider = false;
		
		if (shouldShowDivider()) {
			showDivider = true;
			lastMessageUserId = preferences.getUserId();
			messageList.add(new DividerMessageItem(context));
		}
		
		VoiceMessageItem voiceMessageItem = 
			new VoiceMessageItem(activity, message, ColorParser.parseColor("1d67f1"), showDivider, true);
		
		addMessageToList(voiceMessageItem, currentTime, true);
		
		uploadVoiceAsync().onSuccess(new Continuation<String, Void>() {
			@Override
			public Void then(Task<String> task) throws Exception {
				String uploadResult = task.getResult();
				updateVoiceMessage(uploadResult, message);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	@SuppressLint("Wakelock")
	private void startRecording() {
        // Only one recorder exists at a time. It records the microphone at 16 kHz with AAC in a
        // 3GPP file.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioSamplingRate(16000);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            
            currentRecordFileName = getRecordedFileName(context.getPackageName());
            
            mRecorder.setOutputFile(currentRecordFileName);
            mRecorder.setOnErrorListener(recorderErrorListener);

            // Handle IOException
            try {
                // If prepare or start fails, the recorder is released and cleared, and the wake
                // lock is never taken.
                mRecorder.prepare();
            } catch (IOException exception) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                return;
            }
            
            // Handle RuntimeException if the recording couldn't start
            try {
                mRecorder.start();
            } catch (RuntimeException exception) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                return;
            }
            
            // Taken only after start succeeds, so every held wake lock has a running recorder for
            // localStopRecording to stop.
            mWakeLock.acquire();
        }
    }
	
	private String getRecordedFileName(String packageName) {
		// The folder comes from StorageUtil.APP_FOLDER formatted with the package name. A random
		// name ending in ".3gp" keeps each recording separate.
		File file = new File(String.format(StorageUtil.APP_FOLDER, packageName));
		return file.getAbsolutePath() + File.separator + Util.generateRandomString() + ".3gp";
	}
	
	/**
	 * Success needs a non-empty result with status true and errorCode 0; the server URL and
	 * attachment id are then stored and the message published. A server refusal marks it 2 and
	 * shows the message and info text. An empty result marks it 2 without a toast, and unparsable
	 * JSON only logs.
	 */
	private void updateVoiceMessage(String uploadResult, VoiceMessage message) {
		if (uploadResult != null && !TextUtils.isEmpty(uploadResult)) {
			try {
				JSONObject json = new JSONObject(uploadResult);
				
				boolean status = json.getBoolean("status");
				int errorCode = json.getInt("errorCode");
				
				if (status && errorCode == 0) {
					JSONObject data = json.getJSONObject("data");
					
					message.setUrl(data.getString("url"));
					message.setAttachmentId(data.getString("attachmentId"));
					conversationManager.updateVoiceMessage(message);
					
					boolean alias = aliasId != null;
					
					sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), 
							MessageGenerator.generateVoiceMessage(message, topic.getTopicId(), alias), message.getMessageId());
				}
				else {
					message.setStatus(2);
					conversationManager.updateMessage(message.getMessageId(), 2);
					adapter.notifyDataSetChanged();
					Toast.makeText(context, json.getString("message") + " " +json.getString("info"), Toast.LENGTH_SHORT).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			message.setStatus(2);
			conversationManager.updateMessage(message.getMessageId(), 2);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * upload voice message
	 */
	private Task<String> uploadVoiceAsync() {
		// Reads currentRecordFileName when the background task runs, not when the call is made.
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return UploadTask.uploadAttachment(currentRecordFileName, "voice", preferences.getAccessToken(), topic.getTopicId());
			}
		});
	}
	
	/**
	 * Turns the picker's MediaStore id into a content URI for the external images table.
	 */
	private void loadSelectedPhoto(long id) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		loadBitmapAsync(activity.getContentResolver(), uri);
	}
	
	/**
	 * load selected bitmap
	 */
	private Task<Void> loadBitmapAsync(final ContentResolver resolver, final Uri uri) {
		// Chains background and UI steps. Bounds are read in the background, a placeholder row is
		// added on the UI thread, and the full bitmap is decoded in the background. The UI thread
		// then attaches it and saves the row before the upload runs in the background, and its
		// result is handled on the UI thread. The Capture carries the one ImageMessage through
		// every step.
		final Capture<ImageMessage> imageMessageCapture = new Capture<ImageMessage>();
		
		return justDecodeBoundAsync(resolver, uri).onSuccess(new Continuation<BitmapFactory.Options, Object>() {
			@Override
			public Object then(Task<BitmapFactory.Options> task) throws Exception {
				BitmapFactory.Options justBound = task.getResult();
				ImageMessage imageMessage = generatePreSendImageMessage(justBound);
				imageMessageCapture.set(imageMessage);
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<Object, Task<Bitmap>>() {
			@Override
			public Task<Bitmap> then(Task<Object> task) throws Exception {
				return decodeBitmapAsync(resolver, uri);
			}
		}).onSuccess(new Continuation<Bitmap, Object>() {
			@Override
			public Object then(Task<Bitmap> task) throws Exception {
				Bitmap bitmap = task.getResult();
				ImageMessage imageMessage = imageMessageCapture.get();
				imageMessage.setLocalBitmap(bitmap);
				imageMessage.setLocalPath(Util.getPickedImagePath(context, uri));
				imageMessageCapture.set(imageMessage);
				
				conversationManager.updateImageMessage(imageMessage);
				adapter.notifyDataSetChanged();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<Object, Task<String>>() {
			@Override
			public Task<String> then(Task<Object> task) throws Exception {
				return uploadBitmapAsync(Util.getPickedImagePath(context, uri), "image", preferences.getAccessToken(), topic.getTopicId());
			}
		}).onSuccess(new Continuation<String, Void>() {
			@Override
			public Void then(Task<String> task) throws Exception {
				String uploadResult = task.getResult();
				ImageMessage imageMessage = imageMessageCapture.get();
				updateImageMessage(uploadResult, imageMessage);
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * generate temp image message while the image is still loading
	 * @param bitmapOpts
	 */
	private ImageMessage generatePreSendImageMessage(BitmapFactory.Options bitmapOpts) {
		// Works out the displayed size from the bounds. If calculateInSampleSize returned 4, a
		// 1800x1200 image would be stored as 450x300. The pending row appears before the bitmap is
		// decoded.
		final ImageMessage message = new ImageMessage();
		determineAliasOrReal(message);
		
		message.setType("image");
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(Util.parseFullTime(currentTime));
		int inSampleSize = Util.calculateInSampleSize(bitmapOpts, 450, 450);
		message.setWidth(bitmapOpts.outWidth / inSampleSize);
		message.setHeight(bitmapOpts.outHeight / inSampleSize);
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		
		boolean showDivider = false;
		
		if (shouldShowDivider()) {
			showDivider = true;
			lastMessageUserId = preferences.getUserId();
			messageList.add(new DividerMessageItem(context));
		}
		
		ImageMessageItem imageMessageItem = new ImageMessageItem(activity, message, ColorParser.parseColor("1d67f1"), showDivider, true);
		addMessageToList(imageMessageItem, currentTime, true);
		
		return message;
	}
	
	/**
	 * These wrappers move decoding and uploading off the UI thread; their results are used in
	 * UI-thread continuations.
	 */
	private Task<BitmapFactory.Options> justDecodeBoundAsync(final ContentResolver resolver, final Uri uri) {
		return Task.callInBackground(new Callable<BitmapFactory.Options>() {
			@Override
			public BitmapFactory.Options call() throws Exception {
				return justDecodeBoundBitmap(resolver, uri);
			}
		});
	}
	
	private Task<Bitmap> decodeBitmapAsync(final ContentResolver resolver, final Uri uri) {
		return Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return decodeBitmap(resolver, uri);
			}
		});
	}
	
	private Task<String> uploadBitmapAsync(final String filePath, final String type, final String accessToken, final String topicId) {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return UploadTask.uploadAttachment(filePath, type, accessToken, topicId);
			}
		});
	}
	
	/**
	 * Follows the same success and failure rules as updateVoiceMessage. On success the local
	 * bitmap and path are dropped in favour of the server's URL, thumbnail and size, and the
	 * status stays 1 until the publish result arrives.
	 */
	private void updateImageMessage(String uploadResult, ImageMessage imageMessage) {
		if (uploadResult != null && !TextUtils.isEmpty(uploadResult)) {
			try {
				JSONObject json = new JSONObject(uploadResult);
				
				boolean status = json.getBoolean("status");
				int errorCode = json.getInt("errorCode");
				
				if (status && errorCode == 0) {
					JSONObject data = json.getJSONObject("data");
					imageMessage.setLocalBitmap(null);
					imageMessage.setLocalPath("");
					imageMessage.setAttachmentId(data.getString("attachmentId"));
					imageMessage.setThumb(data.getString("thumb"));
					imageMessage.setUrl(data.getString("url"));
					imageMessage.setWidth(data.getInt("width"));
					imageMessage.setHeight(data.getInt("height"));
					imageMessage.setStatus(1);
					
					conversationManager.updateImageMessage(imageMessage);
					boolean alias = aliasId != null;
					sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
							MessageGenerator.generateImageMessage(imageMessage, topic.getTopicId(), alias), imageMessage.getMessageId());
				}
				else {
					imageMessage.setStatus(2);
					conversationManager.updateMessage(imageMessage.getMessageId(), 2);
					adapter.notifyDataSetChanged();
					Toast.makeText(context, json.getString("message") + " " +json.getString("info"), Toast.LENGTH_SHORT).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			imageMessage.setStatus(2);
			conversationManager.updateMessage(imageMessage.getMessageId(), 2);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void sendUploadedImageMessage(ImageMessage imageMessage) {
		// A message with a server URL is published again as is, with its local data cleared and
		// status 1 saved.
		imageMessage.setLocalBitmap(null);
		imageMessage.setLocalPath("");
		imageMessage.setStatus(1);
		conversationManager.updateImageMessage(imageMessage);
		
		boolean alias = aliasId != null;
		sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), 
			MessageGenerator.generateImageMessage(imageMessage, topic.getTopicId(), alias), imageMessage.getMessageId());
	}
	
	/**
	 * Only the dimensions are read, because inJustDecodeBounds fills outWidth and outHeight
	 * without allocating pixels. A failure to open the stream returns null.
	 */
	private BitmapFactory.Options justDecodeBoundBitmap(ContentResolver resolver, Uri uri) {
		final BitmapFactory.Options justBound = new BitmapFactory.Options();
		
		try {
			InputStream in = resolver.openInputStream(uri);
			try {
				justBound.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, justBound);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return justBound;
	}
	
	/**
	 * Reads the bounds, reopens the stream because the first decode consumed it, then decodes with
	 * the sample size for a 450 by 450 target. The bitmap is rotated using the URI and written to
	 * a file named after the MediaStore entry. On an IOException, whatever bitmap was decoded so
	 * far is returned.
	 */
	private Bitmap decodeBitmap(ContentResolver resolver, Uri uri) {
		Bitmap pickedBitmap = null;
		
		try {
			InputStream in = resolver.openInputStream(uri);
			
			try {
				BitmapFactory.Options justBound = new BitmapFactory.Options();
				justBound.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, justBound);
				in.close();
				
				in = resolver.openInputStream(uri);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = Util.calculateInSampleSize(justBound, 450, 450);
				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				pickedBitmap = BitmapFactory.decodeStream(in, null, opts);
				pickedBitmap = Util.rotateBitmap(context, pickedBitmap, uri);
				
				Util.writeBitmapToFile(context.getPackageName(), pickedBitmap, Util.getFileNameFromMediaStore(context, uri));
			} finally {
				in.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return pickedBitmap;
		}
		
		return pickedBitmap;
	}
	
	/**
	 * Looks up the picker fragments by the tags onClick shows them under, and queues each one that
	 * exists for removal on the caller's transaction.
	 */
	private void hidePrevFragment(FragmentTransaction ft) {
		Fragment stickerFragment = getFragmentManager().findFragmentByTag("sticker");
		
		if (stickerFragment != null) {
			ft.remove(stickerFragment);
		}
		
		Fragment photoFragment = getFragmentManager().findFragmentByTag("photoPickerFragment");
		
		if (photoFragment != null) {
			ft.remove(photoFragment);
		}
		
		Fragment cameraFragment = getFragmentManager().findFragmentByTag("camera");
		
		if (cameraFragment != null) {
			ft.remove(cameraFragment);
		}
	}
}
