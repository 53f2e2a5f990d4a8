/*
 * Connects native code, reached through Jni, to Facebook SDK sessions so it can log in, log out,
 * read friends, post to a feed and like an object. Each public request stores its arguments and an
 * operation code in fields, then calls Login. Login runs the operation at once on the UI thread if
 * the user is already known, or otherwise opens a session whose status callback fetches the user
 * and then runs it. Every outcome goes back through Jni.OnEventMessage with a numeric code and a
 * status of 0 for success or -1 for failure. The instance is also a broadcast receiver that passes
 * activity results to the active session and stops receiving on a "destroy" message.
 */
package com.lorvibex.fuse.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.lorvibex.fuse.FuseMessage;
import com.lorvibex.fuse.Jni;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Extends BroadcastReceiver so the constructor can register this same instance for
 * FuseMessage.ACTION broadcasts.
 */
public class FuseFaceBook extends BroadcastReceiver{
	

	// constants
    private static final int kNone = 0;
    /**
     * Operation codes kept in mPendingEvent; with kNone, a Login on an already connected user just
     * sends the connect event again.
     */
    private static final int kPostOnWall = 1;
    private static final int kLike = 2;
    private static final int kGetFriends = 3;

	
	    static final String LOG_TAG = "FuseFaceBook";
	    /**
	     * Read once when the class loads; every log line and the signature dump in the constructor
	     * depend on it.
	     */
	    private static boolean mDebug = Jni.IsLogging(Jni.kLogFacebook);
	    /**
	     * Read permissions asked for when login() opens a session; the publish permissions below
	     * are asked for separately, only when processPost finds them missing.
	     */
	    private String[] mPermissions = new String[] {"read_stream", "email", "friends_birthday"};
	    
        private String[] mPostPermissions = new String[] {"status_update", "publish_actions"};
	    /**
	     * User id taken from the /me request; Login's fast path needs it non-null, it is the
	     * default post target, and it starts the friends result string.
	     */
	    private String mFBUID = null;	    

	    /**
	     * Set by PostOnWall and Like before login and read later by the process methods, possibly
	     * after a permission dialog, so a newer call made in between replaces them.
	     */
	    private String mPostUID = null;	
	    private String mLikeID = null;
	    private Bundle mPostBundle = null;
	    /**
	     * Assigned only in processPost's success path, with the id of the created post.
	     */
	    private String mPostString = null;
	    /**
	     * Set true only after /me returns a user; Logout and each login failure set it false.
	     */
	    private boolean mbLoggedin = false;
    
	    /**
	     * Used to register the receiver, to reach the UI thread and to build sessions and
	     * permission requests.
	     */
	    private Activity mContext; 
	    private Activity mActivity;	    
	    /**
	     * Holds one queued operation at a time. A second request before login completes replaces
	     * the first. Every completion or failure path resets it to kNone, a completion before it
	     * runs the operation, so a post can queue itself again while publish permissions are asked.
	     */
	    private int mPendingEvent = kNone;
	    
	    /**
	     * appId is used only for the debug log line.
	     */
	    public FuseFaceBook(Activity context, String appId) {

	        if (mDebug) {
	            Log.i(LOG_TAG, "Initialize APPID=" + appId.toString());
	        }
	        
	    	mContext = context;
	    	//activity is registering itself with an intent filter, for other messages
	    	IntentFilter messageFilter = new IntentFilter(FuseMessage.ACTION);
	    	// Registered once per instance and unregistered only on a "destroy" message, so each
	    	// instance needs that message to stop receiving. Only senders holding the message
	    	// permission, this application, reach it.
	    	mContext.registerReceiver(this, messageFilter, FuseMessage.Permission(mContext), null);

	    	// In debug builds, logs a base64 SHA digest of each signing certificate of a fixed
	    	// package; any failure, such as that package not being found, is only logged.
	    	if( mDebug ){
	            try {
	                PackageInfo info = context.getPackageManager().getPackageInfo(
	                        "com.lorvibex.rthunder2", PackageManager.GET_SIGNATURES);
	                for (Signature signature : info.signatures) {
	                    MessageDigest md = MessageDigest.getInstance("SHA");
	                    md.update(signature.toByteArray());
	                    Log.e(LOG_TAG, new String(Base64.encode(md.digest(),0)));
	                }
	            } catch (Exception e) {
	            	Log.e("exception", e.toString());
	            }
	    	}
	  }

	  /**
	   * Does nothing; all setup happens in the constructor.
	   */
	  public void Initialize(String appId) {
	  }

	  // Facebook login
	  public void Login() {

		    Activity context  = mContext;
	        if (mDebug) {
	            Log.i(LOG_TAG, "Login START");
	        }
		    // Session work and the login UI run on the UI thread, so Login returns before this
		    // runs and "Login END" is logged before the work is done.
		    context.runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		    	  Session session = Session.getActiveSession();
			    	  // All four conditions must hold for the fast path; an open session with no
			    	  // known user id still goes through the full login().
			    	  if((session != null) && (session.isOpened()) && (mFBUID != null) && mbLoggedin){
							// Read and cleared before dispatch, so processPost can queue
							// kPostOnWall again while it asks for publish permissions.
							int event = mPendingEvent;
							mPendingEvent = kNone;
							switch(event) {
								case kNone:
									Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 48, 0, mFBUID );
									break;
								case kPostOnWall:
									processPost();
									break;
								case kGetFriends:
									processFriends();
									break;
								case kLike:
									processLike();
									break;
								default:
									break;
							}
			    	 } else {
			    		 login();
			    	 }
		      }
		    });
	        if (mDebug) {
	            Log.i(LOG_TAG, "Login END");
	        }
	  }
	  
	  void login(){
		  List<String> permissions = Arrays.asList(mPermissions);
		  // Since allowLoginUI is true, openActiveSession always builds, activates and opens a new
		  // session; the returned session is not used. The callback can run several times as the
		  // session changes state.
		  openActiveSession(mContext, true, new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
			    	if(mDebug){
			    		Log.i(LOG_TAG, "call:" + state);
			    	}
					// On OPENED, the user id is learned from /me before any queued operation runs.
					if (state == SessionState.OPENED) {

						// make request to the /me API
						Request.executeMeRequestAsync(session, 
								new Request.GraphUserCallback() {

									// callback after Graph API response with user object
									@Override
									public void onCompleted(GraphUser user, Response response) {
										if (user != null) {
											mFBUID = user.getId();
											mbLoggedin = true;
											// The connect event goes out before the queued
											// operation runs, so native code sees the login first.
											Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 48, 0, mFBUID );
											int event = mPendingEvent;
											mPendingEvent = kNone;
											switch(event) {
												case kPostOnWall:
													processPost();
													break;
												case kGetFriends:
													processFriends();
													break;
												case kLike:
													processLike();
													break;
												default:
													break;
											}
										}else{
											// A null user counts as a login failure and drops the
											// queued operation.
											mPendingEvent = kNone;
											mbLoggedin = false;
											Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 48, -1, "login error" );
										}
										
									}
								});
					} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
						// OPENED_TOKEN_UPDATED follows a permission request such as the one in
						// processPost; the queued operation runs again without a new /me request,
						// which is how a post resumes after publish permissions are granted.
						int event = mPendingEvent;
						mPendingEvent = kNone;
						switch(event) {
							case kPostOnWall:
								processPost();
								break;
							case kGetFriends:
								processFriends();
								break;
							case kLike:
								processLike();
								break;
							default:
								break;
						}
					} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
						// Only CLOSED_LOGIN_FAILED is reported; other states, such as a close
						// caused by Logout, send nothing.
						mPendingEvent = kNone;
						mbLoggedin = false;
						Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 48, -1, "login error" );
					}
				}
			},permissions);
	  }
	  /**
	   * True when every element of subset is in superset, and true for an empty subset. Example:
	   * ["status_update","publish_actions"] checked against ["email","publish_actions"] returns
	   * false at "status_update".
	   */
	  private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	        for (String string : subset) {
	            if (!superset.contains(string)) {
	                return false;
	            }
	        }
	        return true;
	    }	  
	  // opens a session when a cached token exists or the login UI is allowed
	  private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);

	    Session session = new Session.Builder(activity).build();

	    // With a cached token or the login UI allowed, the session becomes the active one and
	    // opens for reading; otherwise it returns null and leaves the active session as it was.
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	      Session.setActiveSession(session);
	      session.openForRead(openRequest);
	      return session;
	    }
	    return null;
	  }
	  	  
	  public void Logout() {
	        if (mDebug) {
	            Log.i(LOG_TAG, "Logout START");
	        }

	  	    Session session = Session.getActiveSession();
	  	    if(session != null){
	  	    	// Clearing the token information means the next login cannot reuse a cached token.
	  	    	session.closeAndClearTokenInformation();
	  	    }
	    	mbLoggedin = false;
			// The logout event, code 49, is sent even when there was no active session. mFBUID is
			// kept, but because mbLoggedin is now false the next Login takes the full path.
			Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 49, 0, "logout" );
	        if (mDebug) {
	            Log.i(LOG_TAG, "Logout END");
	        }
	  }	  
	    
	  @Override
	  public void onReceive(Context context, Intent inputIntent) {

	        String intentAction = inputIntent.getAction();
	        
	        if (intentAction.equals(FuseMessage.ACTION)) {
	          String type = inputIntent.getStringExtra("type");
	                 	          
	          if (mDebug) {
	              Log.v(LOG_TAG, "onReceive type: " + type);
	          }
	         
			  if (type.equals("activityResult")){
					  // Passing these extras to the session lets it finish a login or permission
					  // dialog, which then fires the status callback set up in login().
					  int requestCode = inputIntent.getIntExtra("requestCode", 0);
					  int resultCode = inputIntent.getIntExtra("resultCode",0);
					  
			    	  Session session = Session.getActiveSession();
			    	  if((session != null)){
			    		  session.onActivityResult(mContext, requestCode, resultCode, inputIntent);
			    	  }
			  }
	          else if (type.equals("destroy")) {
	        	  // After this the instance gets no more messages, including activity results.
	        	  mContext.unregisterReceiver(this);
	          }
	        }
	  }

	  // get user friends
	  public void GetFriends(boolean bInvite) {
		  // Queues the friends fetch; bInvite is not read.
		  mPendingEvent = kGetFriends;
		  Login();
	  }
	  
	  /**
	   * With no active session nothing is requested and no event is sent.
	   */
	  public void  processFriends(){
	        if (mDebug) {
	            Log.i(LOG_TAG, "Friends START");
	        }

	    	Session session = Session.getActiveSession();
	    	if(session != null){
	        // Define callback handler to be used with Graph API request to get friends
	        Request.Callback callback = new Request.Callback() {

	          @Override
	          public void onCompleted(Response response) {
	            FacebookRequestError error = response.getError();
	            if (error != null) {
					Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 50, -1, error.getErrorMessage());
			        if (mDebug) {
			            Log.i(LOG_TAG, "FacebookRequestError " + error.getErrorMessage());
			        }
	            }else {
	            	boolean installed;
	            	// Result format: "me:<uid>" followed by
	            	// ",id:…&name:…&installed:…&picture:…&birthday:…&country:…&link:…&devices:…&email:…"
	            	// for each friend. Missing properties appear as "null" through string
	            	// concatenation. With no friends the string is just "me:<uid>".
	            	String returnstring = "me:" + mFBUID;
		            // Cast response to GraphMultiResult, because it has paging information
			        final List<GraphUser> friends = response.getGraphObjectAs(GraphMultiResult.class).getData().castToListOf(GraphUser.class);
		            for (GraphUser user : friends) {
		            	installed = false;
		            	// A friend counts as installed whenever the property is present, whatever
		            	// its value.
		            	if(user.getProperty("installed") != null){
		            		installed = true;
		            	}
		    	        if (mDebug) {
		    	            Log.i(LOG_TAG, "name = " + user.getName());
		    	            Log.i(LOG_TAG, "installed = " + installed);
		    	            Log.i(LOG_TAG, "picture = " + user.getProperty("picture"));
		    	            Log.i(LOG_TAG, "birthday = " + user.getProperty("birthday"));
		    	            Log.i(LOG_TAG, "country = " + user.getProperty("locale"));
		    	            Log.i(LOG_TAG, "link = " + user.getProperty("link"));
		    	            Log.i(LOG_TAG, "devices = " + user.getProperty("devices"));
		    	            Log.i(LOG_TAG, "email = " + user.getProperty("email"));
		    	        }		    	        
		            	
		            	
		            	returnstring = returnstring + "," + "id:" + user.getId() + "&name:" + user.getName() + "&installed:" + installed + "&picture:" + user.getProperty("picture")
		            			+ "&birthday:" + user.getProperty("birthday") + "&country:" + user.getProperty("locale")
		            			+ "&link:" + user.getProperty("link") + "&devices:" + user.getProperty("devices") + "&email:" + user.getProperty("email");
		            	
		            }
					// Sent with status 0 and code 50 whenever the request had no error.
					Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 50, 0, returnstring );

	    	        if (mDebug) {
	    	            Log.i(LOG_TAG, "Get friends! returnstring: " + returnstring );
	    	        }

	            }
	            
	          }
	        };
	        // Create request for logged in user to get friends
	        Bundle params = new Bundle();
	        // These fields are the properties read from each friend above.
	        params.putString("fields", "name, id, locale, installed, picture, birthday, link, devices, email");
	        Request request = new Request(session, "me/friends", params, HttpMethod.GET, callback);        

	        // Execute the request asynchronously
	        new RequestAsyncTask(request).execute();
	    	}
	  }

	  
	  // post on the user's friend feed
	  public void PostOnWall(String Caption, String Description, String Picture,
					String Link, String Name, String UID) {
		    if (mDebug) {
	            Log.i(LOG_TAG, ">PostOnWall");
		    }
		    // An empty UID targets the user's own feed. For example, UID "" with mFBUID "42" posts
		    // to "42/feed".
		    if(UID.length() > 0){
		    	mPostUID = UID;
		    }else{
		    	mPostUID = mFBUID;
		    }
		    // A new bundle is built on each call, and empty arguments leave their key out of it.
		    mPostBundle = new Bundle();
		    if(Name.length() > 0){
			    mPostBundle.putString("name", Name);
		    }
		    if(Link.length() > 0){
			    mPostBundle.putString("link", Link);   
		    }
		    if(Caption.length() > 0){
			    mPostBundle.putString("caption", Caption);
		    }
		    if(Description.length() > 0){
			    mPostBundle.putString("description", Description);    
		    }
		    if(Picture.length() > 0){
			    mPostBundle.putString("picture", Picture);		
		    }    

		  mPendingEvent = kPostOnWall;
		  Login();
	  }
	  
	  
	  public void  processPost(){
		    Session session = Session.getActiveSession();
		    if (session != null) {

		        // Check for publish permissions    
		        List<String> permissions = session.getPermissions();
		        // When any publish permission is missing, the post is queued again and the dialog
		        // is shown; the rest of this method runs only on the later call from login()'s
		        // callback.
		        if (!isSubsetOf(Arrays.asList(mPostPermissions), permissions)) {
		        	
		        	mPendingEvent = kPostOnWall;
		            Session.NewPermissionsRequest newPermissionsRequest = new Session
		            		.NewPermissionsRequest(mContext, Arrays.asList(mPostPermissions));
		            session.requestNewPublishPermissions(newPermissionsRequest);
		            return;
		        }

		        // Post publish request
		        Request.Callback publishRequestCallback = new Request.Callback() {
		            @Override
		            public void onCompleted(Response response) {
		            		// Outcomes: with an error set, exactly one -1 event carries its
		            		// message; with no error, a readable "id" sends 0 with that id; a
		            		// missing graph object or missing "id" sends -1 from the matching
		            		// catch block.
		            		String id = null;
		                    JSONObject graphResponse = null;
		                    FacebookRequestError error = response.getError();
		                    try {
		                        // If the response has no graph object, the event with -1 is sent
		                        // here, unless the error check below sends the error.
		                        GraphObject go = response.getGraphObject();
		                        // A null graph object throws here and is handled by the catch
		                        // below.
		                        graphResponse = go.getInnerJSONObject();
		                    } catch (Exception exception) {
			                    if (mDebug) {
			            			Log.i(LOG_TAG, "JSON error " + exception.getMessage());
			            		}
			                    if (error == null)
								Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 51, -1, exception.getMessage());
			                    
		                    }

		                    // read the id of the created post
		                    if(graphResponse != null){
			                    try {
			                        id = graphResponse.getString("id");
			                    } catch (JSONException e) {
				                    if (mDebug) {
				            			Log.i(LOG_TAG, "JSON error " + e.getMessage());
				            		}
				                    if (error == null)
									Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 51, -1, "JSON Error");
			                    }
		                    }
		                    if (error != null) {
			                    if (mDebug) {
		                           Log.i(LOG_TAG, "FacebookRequestError " + error.getErrorMessage());
			                    }
								Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 51, -1, error.getErrorMessage());

		                    } else if (id != null) {
		                    	// A response without a readable "id" was reported above as an error.
		                    	mPostString = id;
			                    if (mDebug) {
		                            Log.i(LOG_TAG, "Facebook Post success id: " + id);
			                    }
								Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 51, 0, id );
							}
		            }
		        };

		        // Posts the bundle to "<mPostUID>/feed".
		        Request request = new Request(session, mPostUID + "/feed", mPostBundle, 
		                HttpMethod.POST, publishRequestCallback);
		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
		    }	
	  }

	  /**
	   * Queues a like of the given object id and starts login.
	   */
	  public void Like(String likeUID){
		  mLikeID = likeUID;
		  mPendingEvent = kLike;
		  Login();
	  }
	  
	  /**
	   * With no active session nothing is requested and no event is sent.
	   */
	  public void  processLike(){
	        if (mDebug) {
	            Log.i(LOG_TAG, "Like START");
	        }
		    Session session = Session.getActiveSession();
		    if (session != null) {
		        Request.Callback likeRequestCallback = new Request.Callback() {
		            @Override
		            public void onCompleted(Response response) {
		                FacebookRequestError error = response.getError();
		                if (error != null) {
		                    Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 52, -1, error.getErrorMessage());
		                } else {
		                    // On success the reported value is mLikeID at completion time, not
		                    // anything from the response, so a Like call in between changes what
		                    // is reported.
		                    Jni.OnEventMessage(Jni.Event_Connect, Jni.Connect_Facebook, 52, 0, mLikeID);
		                }
		            }
		        };
		        // Sends a POST to "<id>/likes" with no parameters.
		        Request request = new Request(session, mLikeID + "/likes", null,
		                HttpMethod.POST, likeRequestCallback);
		        new RequestAsyncTask(request).execute();
		    }
	        // Logged right after the request starts, before its callback runs.
	        if (mDebug) {
	            Log.i(LOG_TAG, "Like END");
	        }
	  }
	
	}
