package com.dalvotix.libwapple;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/*
 * java wrapper for Unity.
 *
 * [Properties]
 * GameObject: HappyAPI
 */

public class wappleWrapper {

	/**
	 * UnitySendMessage targets a GameObject by this exact name, so the scene object must be named
	 * HappyAPI or every callback is dropped.
	 */
	final String BRIDGE = "HappyAPI";

	/**
	 * When true, results are logged locally and nothing is sent to Unity. When false, loggedIn is
	 * never updated.
	 */
	private boolean TEST_ONLY = false;

	private boolean loggedIn = false;

	public boolean isLoggedIn() { return loggedIn; }

	// Plain responses are not forwarded to Unity
	public void onResponse(String message) {
		if (TEST_ONLY)
			return;
	}

	public void onProblem(String method, int code, String problem) {
		if (TEST_ONLY) {
			debug_onProblem(method, code, problem);
		} else {
			// Sent as "method|code|problem". Only the first two '|' separate fields, since the
			// server message may contain more.
			UnityPlayer.UnitySendMessage(BRIDGE, "onError", method + "|" + code + "|" + problem);
		}
	}
	private void debug_onProblem(String method, int code, String problem) {
		// In test mode, errors are logged under the same "method|code|problem" layout that Unity
		// would have received.
		android.util.Log.e("MiCorp", "[wappleWrapper] onError <<< " + method + "|" + code + "|" + problem);
		return;
	}

	/**
	 * The tag passed in as method decides routing on both paths. Test mode also uses it to track
	 * login state.
	 */
	public void onData(String method, String data) {
		if (TEST_ONLY) {
			android.util.Log.i("MiCorp", "[wappleWrapper] onDataReceived <<< " + method + "|" + data);
			// loggedIn only changes here, on the test path. These strings must match the tags used
			// by login() and logout(), or the flag stops tracking.
			if (method.equals("login")) {
				loggedIn = true;
			} else if (method.equals("logout")) {
				loggedIn = false;
			}
		} else {
			// Unity gets one string, "method|data", where data is the compact JSON text. The
			// receiver splits at the first '|' because JSON may itself contain '|'.
			UnityPlayer.UnitySendMessage(BRIDGE, "onResponse", method + "|" + data);
		}
	}

	public void setTEST(boolean test) {
		TEST_ONLY = test;
	}

	// =============================

	private static APIWrapper api = null;
	/**
	 * These are static, so every wrapper instance shares one api and context. Nothing but create()
	 * assigns api, so it must run before any request method or setLocale, or they throw
	 * NullPointerException.
	 */
	private static Context context = null;
	static wappleWrapper INSTANCE = null;

	/**
	 * This creates a wrapper lazily when none exists yet. Because of the constructor, it otherwise
	 * returns the last one built.
	 */
	public static wappleWrapper instance() {
		if (INSTANCE==null)
			INSTANCE = new wappleWrapper();
		return INSTANCE;
	}

	public wappleWrapper() {
		// The most recently constructed wrapper becomes the shared INSTANCE, replacing any earlier
		// one.
		INSTANCE = this;
	}

	/**
	* <p>Create Wapple Object</p>
	* @param activity Context Activity context
	* @param url String Wapple App Server url
	*/
	public void create(Context activity, String url) {
		instance();
		context = activity;
		// The server URL is set statically before the api instance is obtained.
		APIWrapper.setServerUrl(url);
		api = APIWrapper.getInstance_2(context);
		// This needs api to be assigned first. It sets "en-us" as the default, and a later
		// setLocale call replaces it.
		setLocale("en-us");
		android.util.Log.i("MiCorp", "[wappleWrapper] version (API): " + api.version());
	}

	public void destroy() {

	}

	/**
	* <p>set locale</p>
	* @param locale String locale to be set
	*/
	public void setLocale(String locale) {
		api.setLocale(locale);
	}

	/**
	* <p>create user</p>
	* @param id String id
	* @param pw String password
	*/
	public void createUser(String id, String pw) {
		// Every callback reports under the wrapper method's own name, so Unity can route results
		// by the text before the first '|'.
		api.createUser(id, pw, "", new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("createUser");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("createUser", errorCode, errorMessage);
			}
			@Override public void onDataReceived(JSONObject result) {
				onData("createUser", result.toString());
			}
		});
	}

	/**
	* <p>Change user information</p>
	* @param nickname String nick name
	* @param year int birth year
	* @param month int birth month
	* @param day int birth day
	* @param isMale boolean true if male, false if female
	*/
	public void updateUserInfo(String nickname, int year, int month, int day, boolean isMale) {

		// The calendar starts at the current moment in the default time zone. Only year, month and
		// date are replaced, so the birthday keeps the current hour, minute, second and
		// millisecond.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		// Calendar months are zero-based and month is passed straight through, so callers must
		// send 0 for January and 11 for December. Calendar is lenient by default, so month 1 with
		// day 30 rolls over into early March instead of failing.
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);

		Date birthday = new Date(cal.getTimeInMillis());

		api.updateUser(
			null,
			nickname,
			birthday,
			isMale,
			new ResponseCallback() {
				@Override
				public void onReceiveResponse() {
					onResponse("updateUserInfo");
				}
				@Override
				public void onError(int errorCode, String  errorMessage) {
					onProblem("updateUserInfo", errorCode, errorMessage);
				}
				@Override public void onDataReceived(JSONObject result) {
					onData("updateUserInfo", result.toString());
				}
		});
	}

	/** get user information */
	public void getUserMeInfo() {
		api.retrieveUserMe(new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getUserMeInfo");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("getUserMeInfo", errorCode, errorMessage);
			}
			@Override public void onDataReceived(JSONObject result) {
				onData("getUserMeInfo", result.toString());
			}
		});
	}

	/** get current user's coin */
	public void getUserMeCoin() {
		api.retrieveCoin(new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getUserMeCoin");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("getUserMeCoin", errorCode, errorMessage);
			}
			@Override public void onDataReceived(JSONObject result) {
				onData("getUserMeCoin", result.toString());
			}
		});
	}

	/**
	* <p>Modify current user's coin</p>
	* @param coinCount int amount of coin to be added or subtracted
	*/
	public void modifyUserMeCoin(int coinCount) {

		// The sign selects the server call: zero and positive amounts are added, negative ones are
		// spent as their magnitude. For example, -5 becomes useCoin(5). Integer.MIN_VALUE stays
		// negative after negation.
		if (coinCount>=0)
			api.addCoin(coinCount,
			new ResponseCallback() {
				@Override
				public void onReceiveResponse() {
					onResponse("modifyUserMeCoin");
				}
				@Override
				public void onError(int errorCode, String  errorMessage) {
					onProblem("modifyUserMeCoin", errorCode, errorMessage);
				}
				@Override
				public void onDataReceived(JSONObject result) {
					onData("modifyUserMeCoin", result.toString());
				}
			});
		else
			api.useCoin(-coinCount,
			new ResponseCallback() {
				@Override
				public void onReceiveResponse() {
					onResponse("modifyUserMeCoin");
				}

				@Override
				public void onError(int errorCode, String  errorMessage) {
					onProblem("modifyUserMeCoin", errorCode, errorMessage);
				}

				@Override
				public void onDataReceived(JSONObject result) {
					onData("modifyUserMeCoin", result.toString());
				}
			});
	}

	/** get current user's Point */
	public void getUserMePoint() {
		api.retrievePoint(new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getUserMePoint");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("getUserMePoint", errorCode, errorMessage);
			}
			@Override
			public void onDataReceived(JSONObject result) {
				onData("getUserMePoint", result.toString());
			}
		});
	}

	/**
	* <p>Modify current user's point</p>
	* @param pointCount int amount of point to be added or subtracted
	*/
	public void modifyUserMePoint(int pointCount) {
		// Same split as modifyUserMeCoin: -30 becomes usePoint(30) and 0 goes to addPoint.
		if (pointCount>=0)
			api.addPoint(pointCount,
			new ResponseCallback() {
				@Override
				public void onReceiveResponse() {
					onResponse("modifyUserMePoint");
				}
				@Override
				public void onError(int errorCode, String  errorMessage) {
					onProblem("modifyUserMePoint", errorCode, errorMessage);
				}
				@Override
				public void onDataReceived(JSONObject result) {
					onData("modifyUserMePoint", result.toString());
				}
			});
		else
			api.usePoint(-pointCount,
			new ResponseCallback() {
				@Override
				public void onReceiveResponse() {
					onResponse("modifyUserMePoint");
				}
				@Override
				public void onError(int errorCode, String  errorMessage) {
					onProblem("modifyUserMePoint", errorCode, errorMessage);
				}
				@Override
				public void onDataReceived(JSONObject result) {
					onData("modifyUserMePoint", result.toString());
				}
			});
	}

	/**
	* <p>Find password</p>
	* @param id String user id
	*/
	public void findPassword(String id) {
		api.findPassword(id, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("findPassword");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("findPassword", errorCode, errorMessage);
			}
			@Override
			public void onDataReceived(JSONObject result) {
				onData("findPassword", result.toString());
			}
		});
	}

	/**
	* <p>Try phone confirm</p>
	* @param phone_number String user phone number
	*/
	public void createPhoneConfirm(String phone_number) {
		api.createPhoneConfirm(phone_number, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("createPhoneConfirm");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("createPhoneConfirm", errorCode, errorMessage);
			}
			@Override
			public void onDataReceived(JSONObject result) {
				onData("createPhoneConfirm", result.toString());
			}
		});
	}

	/**
	* <p>Confirm phone</p>
	* @param phone_number String user phone number
	* @param confirm_code String Confirm code received from phone
	*/
	public void updatePhoneConfirm(String phone_number, String confirm_code) {
		api.updatePhoneConfirm(phone_number, confirm_code, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("updatePhoneConfirm");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("updatePhoneConfirm", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("updatePhoneConfirm", result.toString());
			}
		});
	}

	/**
	* <p>Login process</p>
	* @param id String user id
	* @param password String user password
	*/
	public void login(String id, String password) {
		// The third argument is always true for logins made through this wrapper.
		api.login(id, password, true, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("login");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("login", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("login", result.toString());
			}
		});
	}

	/** logout current user */
	public void logout() {
		api.logout(new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("logout");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("logout", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("logout", result.toString());
			}
		});
	}

	//// USE CASE ////

	/**
	* <p>Get HappyVoice File info with object id</p>
	* @param id String unique id of each file
	*/
	public void getFileInfoWithID(String id) {
		api.retrieveHappyVoiceCharacterWithId(id, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getFileInfoWithID");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("getFileInfoWithID", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("getFileInfoWithID", result.toString());
			}
		});
	}

	/**
	* <p>Get HappyVoice File info with file name</p>
	* @param filename String file name
	*/
	public void getFileInfoWithName(String filename) {
		api.retrieveHappyVoiceCharacterWithName(filename, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getFileInfoWithName");
			}
			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("getFileInfoWithName", errorCode, errorMessage);
			}
			@Override
			public void onDataReceived(JSONObject result) {
				onData("getFileInfoWithName", result.toString());
			}
		});
	}

	/**
	* <p>Put log for happy voice message send</p>
	* @param type String way the message was sent
	* @param id String unique id of happy voice file
	*/
	public void logMessageSend(String type, String id) {
		api.createHappyVoiceMsgSendLogVia(type, id, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("logMessageSend");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
					onProblem("logMessageSend", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("logMessageSend", result.toString());
			}
		});
	}

	/**
	* <p>List items</p>
	* @param skip starting point of query
	* @param limit limit max number of results
	*/
	public void listGoods(String order, int skip, int limit, String sortBy, String op) {
		// skip and limit page the results: skip=20, limit=10 asks for at most ten entries after
		// the first twenty. Order, sortBy and op pass through unchanged.
		api.searchPackages(order, skip, limit, sortBy, op,
		new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("listGoods");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("listGoods", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("listGoods", result.toString());
			}
		});
	}

	/**
	* <p>Get item info with item id</p>
	* @param id String unique id of item
	*/
	public void getGoodInfoWithID(String id) {
		api.retrievePackageWithId(id, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getGoodInfoWithID");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("getGoodInfoWithID", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("getGoodInfoWithID", result.toString());
			}
		});
	}

	/**
	* <p>Buy item with item id</p>
	* @param id String unique id of item (Package Id)
	*/
	public void buyGoodWithID(String id) {
		// Packages and promotion codes go through the same purchase call. Only this type string,
		// "PACKAGE" here and "PROMO" in usePromotionCode, tells them apart.
		api.createPurchaseWithId(id, "PACKAGE", new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("buyGoodWithID");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("buyGoodWithID", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("buyGoodWithID", result.toString());
			}

		});
	}

	/**
	* <p>Use promotion code</p>
	* @param id String unique id of promotion code
	*/
	public void usePromotionCode(String id) {
		api.createPurchaseWithId(id, "PROMO", new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("usePromotionCode");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("usePromotionCode", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("usePromotionCode", result.toString());
			}

		});
	}

	/**
	* <p>Get list of notices</p>
	* @param skip starting point of query
	* @param limit limit max number of results
	*/
	public void listNotices(String order, int skip, int limit, String sortBy, String op) {
		// The paging parameters behave as in listGoods.
		api.searchNotices(order, skip, limit, sortBy, op, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("listNotices");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("listNotices", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("listNotices", result.toString());
			}

		});
	}

	/**
	* <p>Get notice with notice id</p>
	* @param id String unique id of notice
	*/
	public void getNoticeWithID(String id) {
		api.retrieveNoticeWithId(id, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("getNoticeWithID");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("getNoticeWithID", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("getNoticeWithID", result.toString());
			}
		});
	}

	/**
	* <p>Put device token for certain user</p>
	* @param uuid String unique device token (e.g. UUID)
	*/
	public void registerDeviceUUID(String uuid) {
		api.createUserPushDeviceToken(uuid, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("registerDeviceUUID");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("registerDeviceUUID", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("registerDeviceUUID", result.toString());
			}
		});
	}

	/**
	* <p>Delete device token for certain user</p>
	* @param uuid String unique device token (e.g. UUID)
	*/
	public void unregisterDeviceUUID(String uuid) {
		api.deleteUserPushDeviceToken(uuid, new ResponseCallback() {
			@Override
			public void onReceiveResponse() {
				onResponse("unregisterDeviceUUID");
			}

			@Override
			public void onError(int errorCode, String  errorMessage) {
				onProblem("unregisterDeviceUUID", errorCode, errorMessage);
			}

			@Override
			public void onDataReceived(JSONObject result) {
				onData("unregisterDeviceUUID", result.toString());
			}
		});
	}
}
