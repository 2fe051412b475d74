package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class BoshChat implements ElementListener, TextCallback, ResultListener2, ConnectionListener, Runnable, IntCallback {
   /**
    * Tag-mode filter for readToken in readStream; only the parser constructor sets it.
    */
   private ChatUtil session;
   /**
    * Text-mode filter for readToken in readStream, also set only by the parser constructor; the
    * session constructor builds a worker without keeping it here.
    */
   private MessageQueueWorker scanner;
   /**
    * Resources offered in the resource menu built by open; onResult indexes it with the command id
    * minus 25.
    */
   private static Vector selectionList = null;
   /**
    * Singleton built by getInstance with the cache-sizing constructor.
    */
   private static BoshChat instance = null;
   /**
    * Contact of the pending message or call, read later by onTextEntered and by accept when it
    * shows a call dialog or a cancel message.
    */
   private static Contact2 selectedContact = null;
   private static ContactGroup selectedGroup = null;
   /**
    * Set when a call stanza carries a phone number; command 7 in setX and setC only acts while it
    * is true, and only staticSuperCleaningRoutine clears it.
    */
   private static boolean numberReady = false;
   /**
    * New group made by loadGroup; accept opens it and invites to it once the server reports the
    * group created.
    */
   private static ContactGroup groupCopy = null;
   /**
    * Action chosen through setState; processPending branches on values 1 to 4, and open treats 3
    * and 4 specially.
    */
   private static int state = 0;
   /**
    * Number dialNumber dials; it is nulled right after the dial request.
    */
   private static String phoneNumber = null;
   private ChatController uiController;
   private SessionEventDispatcher listener;
   /**
    * Reader set by readStream and consumed one char at a time by readToken.
    */
   private Reader input;
   /**
    * Bare JIDs of the members invited by joinGroup, parallel to conferenceTransports, passed to
    * acceptConference in setX and then cleared.
    */
   private String[] conferenceJids;
   /**
    * Bytes written by run for a POST; null sends an empty body.
    */
   private byte[] postBody;
   /**
    * Entry made by startReceive when the JID equals the new name; every lookup checks it before
    * the bounded tables.
    */
   private BoshChat currentEntry;
   /**
    * Receiver of the parse callbacks; the session constructor points it at this instance and the
    * parser constructor at its argument.
    */
   private ConnectionListener parent;
   /**
    * Transfer entries keyed by the name given to startReceive; each entry keeps its JID in url.
    */
   private BoundedHashtable entries;
   private Image avatar;
   /**
    * Chars decoded from base64 chunks, collected until finishImage turns them into the avatar
    * image.
    */
   private StringBuffer imageBuffer;
   /**
    * Element being built; its parent chain acts as the stack that onStartElement pushes and
    * onEndElement pops.
    */
   private XmlElement currentBlock;
   private ChatUtil owner;
   /**
    * Maps a JID to the key of its entry in entries, so getAvatar and getStatus can look an entry
    * up by JID.
    */
   private BoundedHashtable jidIndex;
   private String[] conferenceTransports;
   /**
    * Queued request bodies; every append goes through enqueue while the caller holds this Vector's
    * monitor.
    */
   private Vector outgoing;
   /**
    * Avatar cache keyed by user id, filled by putAvatar and read by getCachedAvatar and
    * getCachedStatus.
    */
   private BoundedHashtable avatars;
   /**
    * True after joinGroup and false after startCall; setX picks acceptConference or acceptCall
    * from it, and accept names the group or the contact.
    */
   private boolean groupMode;
   /**
    * Reused per role: polling interval in milliseconds for a session, request kind 1 to 4 for run,
    * pending UI action 1 to 6, and page size for a transfer entry.
    */
   public int requestType;
   public ContactGroup group;
   public Object target;
   public Contact2 contact;
   public String name;
   public long sequence;
   public boolean running;
   public String jid;
   public int messageType;
   public boolean busy;
   /**
    * Reused per role: the rid counter of a session, the retry limit of run, the id of a history
    * record, and the page count of a transfer entry.
    */
   public int requestId;
   public String nickname;
   public String sid;
   public boolean needsLogin;
   /**
    * Chunks received by appendChunk; isAcknowledged compares it with the page count in requestId.
    */
   public int ackCount;
   public String method;
   public String url;
   public String host;
   public int presence;
   private String statusMessage;

   static {
      // Reports the class load under its short key when the class initializes.
      MultiME.classLoaded("dr");
   }

   /**
    * Returns a new Vector sorted newest first by the date and time parts that each record keeps in
    * url and host, using insertion sort; the input Vector is left as it is.
    */
   public static Vector sortContacts(Vector vector) {
      int j = 0;
      if (vector != null) {
         j = vector.size();
      }

      // A null or empty input gives null, not an empty Vector.
      if (vector != null && j > 0) {
         Vector sortedList = new Vector(j);
         Enumeration e = vector.elements();

         for(int i = 0; i < j; ++i) {
            BoshChat x = (BoshChat)e.nextElement();
            if (sortedList.size() == 0) {
               sortedList.addElement(x);
            } else {
               boolean inserted = false;
               int k = sortedList.size();

               // Finds the first sorted entry that x is not older than and inserts x before it; if
               // x is older than all of them, it is appended at the end.
               for(int l = 0; l < k; ++l) {
                  BoshChat y = (BoshChat)sortedList.elementAt(l);
                  int[] fieldsX = BaseScreen2.parseTimeRange(x.url, x.host);
                  int[] fieldsY = BaseScreen2.parseTimeRange(y.url, y.host);
                  // compares the parsed date/time fields; the list is kept in descending order
                  int z = 0;
                  if (fieldsX != null && fieldsY != null) {
                     // Fields are compared in the order index 2, 1, 0, 3, 4; the first difference
                     // decides. Example: fieldsX[2]=3 and fieldsY[2]=2 give z=1, so x goes before
                     // y. If a parse returns null, z stays 0 and x is inserted at the first
                     // position checked.
                     z = fieldsX[2] >= fieldsY[2] ? (fieldsX[2] <= fieldsY[2] ? (fieldsX[1] >= fieldsY[1] ? (fieldsX[1] <= fieldsY[1] ? (fieldsX[0] >= fieldsY[0] ? (fieldsX[0] <= fieldsY[0] ? (fieldsX[3] >= fieldsY[3] ? (fieldsX[3] <= fieldsY[3] ? (fieldsX[4] >= fieldsY[4] ? (fieldsX[4] <= fieldsY[4] ? 0 : 1) : -1) : 1) : -1) : 1) : -1) : 1) : -1) : 1) : -1;
                  }

                  // z of 0 also inserts, so an entry reached later in the enumeration goes before
                  // an equal one already placed.
                  if (z >= 0) {
                     sortedList.insertElementAt(x, l);
                     inserted = true;
                     break;
                  }
               }

               if (!inserted) {
                  sortedList.addElement(x);
               }
            }
         }

         return sortedList;
      } else {
         return null;
      }
   }

   /**
    * Sends one request body for a session synchronously on the calling thread and parses the
    * reply; a failure is reported through the session's SessionEventDispatcher instead of being
    * thrown.
    */
   public static void postXml(BoshChat chat, String body) {
      InputStream stream = null;
      InputStreamReader reader = null;
      try {
         HttpConnection connection = (HttpConnection)Connector.open(chat.url);
         try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("Connection", "close");
            OutputStream output = connection.openOutputStream();
            // getBytes uses the platform default charset, which is why sendBlock may pre-encode
            // the stanza as UTF-8.
            output.write(body.getBytes());
            output.flush();
            output.close();
            if (chat.owner != null) {
               chat.owner.addSentBytes(body.getBytes().length);
            }

            // 400, 403 and 404 end the session as fatal with no exception object; any other code
            // has its body parsed.
            switch(connection.getResponseCode()) {
            case 400:
            case 403:
            case 404:
               chat.busy = false;
               chat.listener.onFatalError(null);
               break;
            default:
               // The reply is read by a new parser instance built with chat.parent, so elements
               // and the session-creation body reach the session's onStartElement and
               // onEndElement.
               stream = connection.openInputStream();
               reader = new InputStreamReader(stream);
               (new BoshChat(chat.parent)).readStream(reader);
            }
         } finally {
            if (reader != null) {
               reader.close();
            }

            if (stream != null) {
               stream.close();
            }

            connection.close();
         }
      } catch (SecurityException e) {
         // With no overlay up, a permission refusal only shows a dialog and returns; busy and
         // running are left as they were.
         if (ChatController.overlay == null) {
            ChatController.getInstance().showDialog(33, null, ChatController.getText(589), ChatController.getText(6050), ChatController.getInstance(), null);
            return;
         }

         chat.busy = false;
         // running separates the cases: the first failure while running ends the session as fatal
         // and clears running, and a later one is reported through onError.
         if (chat.running) {
            chat.running = false;
            chat.listener.onFatalError(e);
            return;
         }

         chat.listener.onError(e);
      } catch (IOException e) {
         chat.busy = false;
         if (chat.running) {
            chat.running = false;
            chat.listener.onFatalError(e);
            return;
         }

         chat.listener.onError(e);
      }
   }

   /**
    * Body of the thread started by startGet or startPost; it runs only while a ChatUtil is active
    * and retries until attempts reaches requestId.
    */
   public void run() {
      if (ChatUtil.getActive() != null) {
         HttpConnection connection = null;
         int sentBytes = 0;
         OutputStream output = null;
         InputStream input = null;
         int attempts = 0;

         while(true) {
            try {
               connection = (HttpConnection)Connector.open(this.url);
               // The URL length is counted as sent bytes along with any POST body.
               sentBytes += this.url.getBytes().length;
               connection.setRequestMethod(this.method);
               if ("POST".equals(this.method)) {
                  connection.setRequestProperty("Content-type", "application/octet-stream");
                  output = connection.openOutputStream();
                  if (this.postBody != null) {
                     output.write(this.postBody);
                     sentBytes += this.postBody.length;
                  }
               }

               ChatController.getInstance().addSentBytes(sentBytes);
               // The input stream is opened before the response code is read; the branches below
               // read the body from it.
               input = connection.openInputStream();
               int responseCode = connection.getResponseCode();
               // for type 4 POST requests the server reports the result code in the body
               if (200 == responseCode && 4 == this.requestType && connection.getRequestMethod().equals("POST")) {
                  StringBuffer buffer = new StringBuffer();

                  byte[] buf;
                  int read;
                  // Reads 255 bytes at a time, decodes each chunk with the default charset and
                  // trims it, so whitespace at chunk edges is dropped.
                  for(buf = new byte[255]; (read = input.read(buf)) != -1; buffer.append((new String(buf, 0, read)).trim())) {
                  }

                  String body = buffer.toString();
                  // Codes are searched in the order 403, 409, 400, 500, 408 and the first one
                  // found wins. Example: a body containing 409 becomes 409 and leads to
                  // handleCommand(7) below.
                  if (body.indexOf(String.valueOf(403)) != -1) {
                     responseCode = 403;
                  } else if (body.indexOf(String.valueOf(409)) != -1) {
                     responseCode = 409;
                  } else if (body.indexOf(String.valueOf(400)) != -1) {
                     responseCode = 400;
                  } else if (body.indexOf(String.valueOf(500)) != -1) {
                     responseCode = 500;
                  } else if (body.indexOf(String.valueOf(408)) != -1) {
                     responseCode = 408;
                  }
               }

               // Each request kind maps its codes to a ChatUtil callback; codes not listed pass
               // the server's response message to onMessage.
               switch(this.requestType) {
               case 1:
                  switch(responseCode) {
                  case 200:
                     // A 200 here stores the Session-Id header before decoding the body as an
                     // image.
                     ChatUtil.setSessionId(connection.getHeaderField("Session-Id"));
                     ChatUtil.getActive().onCaptchaLoaded(Image.createImage(input));
                     break;
                  case 400:
                     ChatUtil.getActive().handleCommand(2);
                     break;
                  case 500:
                     ChatUtil.getActive().handleCommand(2);
                     break;
                  default:
                     ChatUtil.getActive().onMessage(connection.getResponseMessage());
                  }
                  break;
               case 2:
                  switch(responseCode) {
                  case 200:
                     String contentHash = connection.getHeaderField("Content-MD5");
                     // The image goes out with this request's sid and the Content-MD5 header; 304
                     // and 404 below are ignored without any callback.
                     ChatUtil.getActive().onPromptResult(Image.createImage(input), this.sid, contentHash);
                     break;
                  case 304:
                  case 404:
                     break;
                  case 400:
                     ChatUtil.getActive().handleCommand(4);
                     break;
                  case 500:
                     ChatUtil.getActive().handleCommand(4);
                     break;
                  default:
                     ChatUtil.getActive().onMessage(connection.getResponseMessage());
                  }
                  break;
               case 3:
                  switch(responseCode) {
                  case 200:
                     StringBuffer resultBuffer = new StringBuffer();

                     byte[] resultBytes;
                     int resultCount;
                     for(resultBytes = new byte[255]; (resultCount = input.read(resultBytes)) != -1; resultBuffer.append((new String(resultBytes, 0, resultCount)).trim())) {
                     }

                     String result = resultBuffer.toString();
                     // Only the start of the body counts; a 200 body that begins with neither tag
                     // gives no callback.
                     if (result.startsWith("<result>")) {
                        ChatUtil.getActive().handleResult(8);
                     } else if (result.startsWith("<error>")) {
                        ChatUtil.getActive().handleCommand(3);
                     }
                     break;
                  case 400:
                     ChatUtil.getActive().handleCommand(3);
                     break;
                  case 500:
                     ChatUtil.getActive().handleCommand(3);
                     break;
                  default:
                     ChatUtil.getActive().onMessage(connection.getResponseMessage());
                  }
                  break;
               case 4:
                  switch(responseCode) {
                  case 200:
                     ChatUtil.getActive().handleResult(6);
                     break;
                  case 400:
                     ChatUtil.getActive().handleCommand(10);
                     break;
                  case 403:
                     ChatUtil.getActive().handleCommand(8);
                     break;
                  case 408:
                     ChatUtil.getActive().handleCommand(9);
                     break;
                  case 409:
                     ChatUtil.getActive().handleCommand(7);
                     break;
                  case 500:
                     ChatUtil.getActive().handleCommand(1);
                     break;
                  default:
                     ChatUtil.getActive().onMessage(connection.getResponseMessage());
                  }
               }

               ChatController.getInstance().addReceivedBytes((int)connection.getLength());
               // Success sets attempts to 4. Example with requestId 3: 4 is not below 3 and not
               // equal to it, so run returns without onMessage(null).
               attempts = 4;
            } catch (NullPointerException e) {
               // A NullPointerException ends the request like a success, without a retry.
               attempts = 4;
            } catch (Exception e) {
               MultiME.out.println("Error !!!... reintentando...");
               // Any other failure counts one attempt and the request is sent again.
               ++attempts;
            } finally {
               try {
                  // A failed flush or close of the output still lets input and connection be closed.
                  if (output != null) {
                     try {
                        output.flush();
                        output.close();
                     } catch (Exception e) {
                     }
                     output = null;
                  }

                  // input and connection are nulled so the next attempt starts without old handles.
                  if (input != null) {
                     input.close();
                     input = null;
                  }

                  if (connection != null) {
                     connection.close();
                     connection = null;
                  }
               } catch (Exception e) {
               }
            }

            // retry until the attempt limit is reached
            if (attempts < this.requestId) {
               continue;
            }

            try {
               // Reaching the limit through failures reports onMessage(null). Example: requestId 3
               // with three failures gives attempts 3. With requestId -1, as set by the boolean
               // constructor, one attempt is made and no report follows.
               if (attempts == this.requestId) {
                  ChatUtil.getActive().onMessage(null);
               }
            } catch (NullPointerException e) {
            }

            return;
         }
      }
   }

   /**
    * Carries out the action in state for the chosen contact or group, which open sets from target;
    * it either opens UI or hands off to loadGroup, openGroup, joinGroup or startCall.
    */
   public void processPending() {
      RosterScreen groups;
      boolean containsGroup;
      switch(state) {
      case 1:
         containsGroup = false;
         groups = this.uiController.getRosterScreen();
         if (this.contact == null) {
            if (this.group != null) {
               ContactGroup existing = null;
               // A group counts as present when the roster screen finds an item with its name;
               // with no roster screen it counts as absent.
               if (groups != null) {
                  existing = (ContactGroup)groups.findItemById(this.group.name);
                  if (existing != null) {
                     containsGroup = true;
                  } else {
                     containsGroup = false;
                  }
               }

               // busy here means the group is the last entry of ChatController.groups, as set in
               // open.
               if (this.busy) {
                  this.uiController.showSettingsFor(8, null);
                  return;
               }

               // A group not on the roster is first created through loadGroup; accept opens it
               // when the server confirms.
               if (!containsGroup) {
                  ChatController.markGroupLoad();
                  this.loadGroup(this.group);
                  return;
               }

               this.uiController.openChat(existing);
            }
            break;
         }

         if (groups != null) {
            // containsGroup stays false when there is no roster screen.
            containsGroup = groups.isListed(this.target);
         }

         if (this.contact.shouldShow(containsGroup)) {
            // A contact not on the roster gets a text box with requestType 3; onTextEntered then
            // opens the chat and sends the text.
            if (!containsGroup) {
               Contact2 c = this.contact;
               this.requestType = 3;
               BoshChat.selectedContact = c;
               this.uiController.openTextBox(null, this, ChatController.getFormattedText(6502, c.getDisplayName()), null, 250, 0, true, null, null, ChatUtil.isPredictiveInput());
               return;
            }

            this.uiController.openChat(this.target);
            return;
         }
         break;
      case 2:
         if (this.contact != null) {
            Contact2 c = this.contact;
            // requestType 1 makes onTextEntered send a single message to the selected contact.
            this.requestType = 1;
            BoshChat.selectedContact = c;
            this.uiController.openTextBox(null, this, ChatController.getFormattedText(6503, c.getDisplayName()), null, 250, 0, true, null, null, false);
            return;
         }

         if (this.group != null) {
            if (!this.busy) {
               this.openGroup(this.group);
               return;
            }

            // For the group that open marked busy, the settings page opens with requestId instead
            // of the text box.
            this.uiController.showSettingsPage(7, this.requestId);
            return;
         }
         break;
      case 3:
         if (this.contact == null) {
            if (this.group != null) {
               if (this.busy) {
                  this.uiController.showSettingsFor(9, null);
                  return;
               }

               // The limit is one less than the account's retryCount. Example: retryCount 5 allows
               // 4 voice-capable members, and 5 of them give the dialog showing 4.
               int maxVoiceMembers = this.uiController.getAccount().retryCount - 1;
               if (BaseScreen2.filterItems(this.group.getContacts(), true, new String[]{ChatUtil.VOICE_CLIENT, ChatUtil.VOICE_CLIENT_ALT}, true).size() > maxVoiceMembers) {
                  String limit = String.valueOf(maxVoiceMembers);
                  this.uiController.showDialog(3, null, ChatController.getFormattedText(5531, limit), this);
                  return;
               }

               this.joinGroup(this.group, null, false);
               return;
            }
            break;
         }

         // A call starts only for a registered account; otherwise dialog 43 is shown.
         if (this.uiController.getAccount().registered) {
            this.startCall(this.contact, false);
            return;
         }

         this.uiController.showDialog(43, null, null, ChatController.getText(5064), this.uiController, null);
         return;
      case 4:
         // Needs a contact; the profile request uses its jid with kind 3.
         this.uiController.requestProfile(this.contact.jid, 3);
         return;
      default:
         break;
      }

   }

   /**
    * Sends a conference invite for the group's voice-capable members and keeps their JIDs and
    * transports for setX. restoreAfterDial is stored in needsLogin so dialNumber can restore the
    * screen.
    */
   public void joinGroup(ContactGroup g, String[] invitees, boolean restoreAfterDial) {
      ChatController.markConference();
      this.needsLogin = restoreAfterDial;
      this.groupMode = true;
      BoshChat.selectedGroup = g;
      this.uiController.showDialog(1, null, ChatController.getText(587), ChatController.getFormattedText(6003, g.name), this, null);
      // The connection reports back to accept on this instance.
      this.uiController.getConnection().setListener(this);
      int memberCount = 0;
      Vector users = BaseScreen2.filterItems(g.getContacts(), true, new String[]{ChatUtil.VOICE_CLIENT, ChatUtil.VOICE_CLIENT_ALT}, true);
      if (users.size() > 0) {
         memberCount = users.size();
      }

      // With no voice-capable members nothing is invited and the progress dialog stays open.
      int inviteCount = 0 + memberCount;
      if (inviteCount > 0) {
         String[] jids = new String[inviteCount];
         String[] transports = new String[inviteCount];

         for(int j = 0; j < memberCount; ++j) {
            Contact2 user = (Contact2)users.elementAt(j);
            jids[j] = Contact2.getBareJid(user.jid);
            // jids and transports are parallel: entry j holds a member's bare JID and its transport.
            // Both are kept for acceptConference in setX.
            transports[j] = user.serviceType;
         }

         int j1 = 0;
         if (j1 < 0) {
            j1 = invitees.length;
         } else {
            this.conferenceJids = jids;
            this.conferenceTransports = transports;
            this.uiController.getConnection().inviteToConference(jids, transports);
         }
      }

   }

   /**
    * Handles stanzas routed here by the connection after setListener. Controller stanzas go to the
    * controller; error results, call replies and group-created replies are handled here.
    */
   public void accept(XmlElement root, int type) {
      if (root instanceof IqStanza) {
         IqStanza iq = (IqStanza)root;
         if (ChatUtil.isControllerStanza(iq)) {
            this.uiController.accept(root, type);
         } else if (type == 4) {
            String errorText = null;
            if (this.requestType == 6) {
               if (ChatUtil.getErrorType(iq) == 1 && ChatUtil.getErrorCode(iq) == 11) {
                  errorText = ChatController.getText(12018);
               } else if (ChatUtil.getErrorType(iq) == 3 && ChatUtil.getErrorCode(iq) == 12) {
                  errorText = ChatController.getText(12020);
               }
            } else if (this.requestType == 5) {
               if (ChatUtil.getErrorType(iq) == 3 && ChatUtil.getErrorCode(iq) == 12) {
                  errorText = ChatController.getText(9504);
               }
            } else {
               errorText = ChatUtil.getErrorText(iq);
            }

            // A pair with no matching text leaves errorText null, which shows the generic text
            // 9501.
            if (errorText == null) {
               this.uiController.showMessage(ChatController.getText(9501), true, false);
            } else {
               this.uiController.showMessage(errorText, true, false);
            }
         } else if (ChatUtil.isCallStanza(iq)) {
            // The number is stored in the static field so dialNumber and setX or setC can use it
            // after the dialog closes.
            phoneNumber = ChatUtil.getPhoneNumber(iq);
            String action = ChatUtil.getCallAction(iq);
            if (phoneNumber != null && phoneNumber.length() > 0) {
               numberReady = true;
               // url, method, sid, nickname and jid from the stanza are the values setX later
               // passes to acceptCall or acceptConference.
               this.url = ChatUtil.getCallUrl(iq);
               this.method = ChatUtil.getCallMethod(iq);
               this.sid = iq.getAttribute("id");
               this.nickname = ChatUtil.getCallerName(iq);
               this.jid = ChatUtil.getCallerJid(iq);
               // running is reused here as the group-call flag that picks dialog 37 over 36.
               this.running = ChatUtil.isGroupCall(iq);
               if (Nimbuzz.isVoiceEnabled()) {
                  if (ChatUtil.isCallBlocked(iq)) {
                     this.uiController.showDialog(7, null, ChatController.getText(6018), this);
                  } else {
                     // With this setting on, the number is dialed at once and no confirmation
                     // dialog is shown.
                     if (ChatController.getSharedInstance().detailsEnabledCache) {
                        this.dialNumber();
                     } else {
                        Contact2 callee = null;
                        // In group mode the dialog gets no contact; for requestType 6 a temporary
                        // contact is built from the caller's name.
                        if (!this.groupMode) {
                           if (this.requestType == 6) {
                              callee = new Contact2(this.nickname, null, null, null, 0, null);
                           } else {
                              callee = BoshChat.selectedContact;
                           }
                        }

                        if (this.running) {
                           this.uiController.showDialog(37, callee, ChatController.getFormattedText(6042, phoneNumber), this);
                        } else {
                           this.uiController.showDialog(36, callee, ChatController.getFormattedText(6042, phoneNumber), this);
                        }
                     }
                  }
               }
            } else if (action != null) {
               if (!action.equals("reject") && !action.equals("cancel")) {
                  // An accept action shows the confirmation only when the stanza marks the call as
                  // accepted; other actions show nothing.
                  if (action.equals("accept") && ChatUtil.isCallAccepted(iq)) {
                     this.uiController.showDialog(3, null, ChatController.getText(12019), this);
                  }
               } else {
                  // A group call names the group joinGroup called; a single call the contact of
                  // startCall.
                  this.uiController.showDialog(3, null, ChatController.getFormattedText(6022, this.groupMode ? BoshChat.selectedGroup.name : BoshChat.selectedContact.getDisplayName()), this);
               }
            }
         } else if (ChatUtil.isGroupCreated(iq)) {
            // Every member of the selected group is invited, not only voice-capable ones, because
            // the caption filter is null.
            Vector members = BaseScreen2.filterItems(BoshChat.selectedGroup.getContacts(), true, null, true);
            int size = members.size();
            String[] jids = new String[size];

            for(int k = 0; k < size; ++k) {
               jids[k] = ((Contact2)members.elementAt(k)).jid;
            }

            // The chat opens on groupCopy from loadGroup, and the invitation uses groupCopy's
            // display name as the room.
            this.uiController.openChat(groupCopy);
            this.uiController.closeDialog();
            this.uiController.getConnection().inviteToGroup(groupCopy.displayName, jids);
         }
      }

   }

   /**
    * Sends the text according to requestType as set by processPending or openGroup; null or empty
    * text sends nothing, and the text box is released either way.
    */
   public void onTextEntered(String text) {
      if (text != null && text.length() > 0) {
         if (this.requestType == 1) {
            Contact2 c = BoshChat.selectedContact;
            this.requestType = 1;
            ChatController.markMessageSend();
            // The history record uses id 0, the contact's JID and display name, no date (so the
            // current time) and read set to true.
            ChatUtil.addHistoryEntry(2, new BoshChat(0, c.jid, c.getDisplayName(), null, true), text);
            this.uiController.getConnection().sendMessage(c.getFullJid(), text);
            this.uiController.showDialog(3, null, ChatController.getText(6501), this);
         } else if (this.requestType == 2) {
            String txt = "group";
            ContactGroup grp = BoshChat.selectedGroup;
            this.requestType = 2;
            ChatController.markMessageSend();
            Vector users = grp.getContacts();
            String groupState;
            // The history title is the group label plus the name for a known group, the member's
            // name for a one-member group (whose JID then replaces the id "group"), or a generic
            // text.
            if (ChatController.findGroup(grp.name) != null) {
               groupState = ChatController.getText(10001) + " " + grp.name;
            } else if (users.size() == 1) {
               Contact2 c = (Contact2)users.elementAt(0);
               groupState = c.getDisplayName();
               txt = c.jid;
            } else {
               groupState = ChatController.getText(5538);
            }

            ChatUtil.addHistoryEntry(2, new BoshChat(0, txt, groupState, null, true), text);
            String[] names = new String[users.size()];

            // Each member gets the message at its full JID.
            for(int i = 0; i < names.length; ++i) {
               names[i] = ((Contact2)users.elementAt(i)).getFullJid();
            }

            this.uiController.getConnection().sendGroupMessage(names, text);
            this.uiController.showDialog(3, null, ChatController.getText(6501), this);
         } else if (this.requestType == 3) {
            Contact2 c = BoshChat.selectedContact;
            // The chat opens first so the roster screen shows the text before the chat message is
            // sent.
            this.uiController.openChat(c);
            this.uiController.getRosterScreen().onMessage(text);
            this.uiController.getConnection().sendChatMessage(c, text, 11, true);
         }
      }

      this.uiController.releaseTextBox();
   }

   /**
    * Sorts target into contact or group, then, for a contact that can pick a resource, asks which
    * resource to use before processPending runs.
    */
   public void open() {
      if (!(this.target instanceof Contact2)) {
         this.group = (ContactGroup)this.target;
         // busy marks the last group of ChatController.groups; processPending uses it to choose a
         // settings page over the normal action.
         this.busy = ChatController.groups.indexOf(this.group) == ChatController.groups.size() - 1;
      } else {
         this.contact = (Contact2)this.target;
         // Clears any resource chosen before, so a new choice comes from this menu or none is set.
         this.contact.setGroupName(null);
      }

      if (state != 4 && this.group == null) {
         // let the user pick a resource when the contact is online with several usable ones
         if (ChatController.getSharedInstance().selectResource && state != 3 && this.contact.availability == 2) {
            selectionList = null;
            Vector resources = this.contact.getResources();
            int size = resources.size();
            if (size > 0) {
               selectionList = new Vector();

               for(int i = 0; i < size; ++i) {
                  BaseScreen2 resource = (BaseScreen2)resources.elementAt(i);
                  // Only resources whose lastFocusable is 2 and firstFocusable is 0 or 1 are
                  // offered.
                  if (resource.lastFocusable == 2 && (resource.firstFocusable == 0 || resource.firstFocusable == 1) && (state != 3 || resource.containsCaption(ChatUtil.VOICE_CLIENT) || resource.containsCaption(ChatUtil.VOICE_CLIENT_ALT))) {
                     selectionList.addElement(resource);
                  }
               }

               // The menu appears only with two or more candidates; one or none goes straight to
               // processPending.
               if (selectionList.size() > 1) {
                  int count = selectionList.size();
                  Command2[] commands = new Command2[count];
                  Contact2 c = this.contact;

                  for(int k = 0; k < count; ++k) {
                     BaseScreen2 resource = (BaseScreen2)selectionList.elementAt(k);
                     // Each command id is 25 plus the resource's index in selectionList; a
                     // resource without a mobile, PC or web caption leaves its slot null.
                     if (resource.containsCaption(ChatUtil.MOBILE_CLIENT) || resource.containsCaption(ChatUtil.MOBILE_CLIENT_ALT)) {
                        commands[k] = new Command2(25 + k, ChatController.getText(5542) + ": " + ChatController.getText(5528), this.uiController.getResources().loadImage("resourcemobile"), true, false);
                     } else if (resource.containsCaption(ChatUtil.PC_CLIENT) || resource.containsCaption(ChatUtil.PC_CLIENT_ALT)) {
                        commands[k] = new Command2(25 + k, ChatController.getText(5542) + ": " + resource.connectionText, this.uiController.getResources().loadImage("resourcepc"), true, false);
                     } else if (resource.containsCaption(ChatUtil.WEB_CLIENT) || resource.containsCaption(ChatUtil.WEB_CLIENT_ALT)) {
                        commands[k] = new Command2(25 + k, ChatController.getText(5542) + ": " + ChatController.getText(5529), this.uiController.getResources().loadImage("resourceweb"), true, false);
                     }
                  }

                  this.uiController.getCurrentScreen().pushPopupStack(Command2.buildMenu(commands, this, this.uiController.getCurrentScreen(), ChatController.getFormattedText(503, c.getDisplayName())));
               } else {
                  this.processPending();
               }
            } else {
               this.processPending();
            }
         } else {
            this.processPending();
         }
      } else {
         this.processPending();
      }

   }

   /**
    * Creates a BOSH session for host at xmlUrl and queues the session-creation body; owner, when
    * given, receives session events through the dispatcher.
    */
   public BoshChat(String host, String xmlUrl, ChatUtil owner) {
      // method holds the host, used as the to attribute of the creation body.
      this.method = host;
      this.url = xmlUrl;
      this.outgoing = new Vector();
      this.listener = new SessionEventDispatcher();
      if (owner != null) {
         this.owner = owner;
         this.listener.addListener(owner);
      }

      // postXml hands parent to a fresh parser, so parsed responses come back to this
      // instance's callbacks.
      this.parent = this;
      // Stays true until postXml, onEndElement or clearBusy clears it.
      this.busy = true;
      new MessageQueueWorker(this, false);
      this.sid = null;
      // The first response body is handled as the session-creation reply in onStartElement.
      this.needsLogin = true;
      synchronized(this.outgoing) {
         // requestId starts at 0, so the creation body carries rid 1 and every later body
         // increments it by one.
         this.enqueue(new StringBuffer().append("<body content=\"text/xml; charset=utf-8\" to=\"").append(this.method).append("\" ").append("xml:lang=\"en\" wait=\"0\" hold=\"0\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++this.requestId)).append("\" ").append("/>").toString());
      }
   }

   /**
    * Serializes the stanza, recodes it when the controller asks for it, and queues it inside a
    * body that carries the next rid and the session sid.
    */
   public void sendBlock(XmlElement response) {
      String xmlMessage = null;
      String xml = response.toString();
      // Any failure while recoding leaves xmlMessage null, so the stanza text is sent unchanged.
      if (ChatController.needsUtf8Recode()) {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         OutputStreamWriter out = null;

         try {
            out = new OutputStreamWriter(output, "UTF-8");
            out.write(xml);
            out.flush();
            // Decoding the UTF-8 bytes with the default charset gives one char per byte when that
            // charset is single-byte. The getBytes() in postXml then puts the UTF-8 bytes on
            // the wire.
            xmlMessage = output.toString();
         } catch (Exception e) {
            // fall back to the unconverted text
         } finally {
            try {
               if (out != null) {
                  out.close();
               }

               output.close();
            } catch (IOException e) {
            }
         }
      }

      if (xmlMessage == null) {
         xmlMessage = xml;
      }

      synchronized(this.outgoing) {
         this.enqueue(new StringBuffer().append("<body rid=\"").append(++this.requestId).append("\" ").append("sid=\"").append(this.sid).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\">").append(xmlMessage).append("</body>").toString());
      }
   }

   /**
    * Queues a terminate body with the next rid that also carries an unavailable presence.
    */
   public void sendTerminate() {
      synchronized(this.outgoing) {
         String stopCommand = new StringBuffer().append("<body rid=\"").append(++this.requestId).append("\" ").append("sid=\"").append(this.sid).append("\" ").append("type=\"terminate\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\">").append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />").append("</body>").toString();
         this.enqueue(stopCommand);
      }
   }

   /**
    * Builds a new record from entry: sid is formatted from messageType and requestId, host takes
    * jid, jid takes sid, and requestType takes requestId.
    */
   public static BoshChat copyOf(BoshChat entry) {
      BoshChat entryCopy = new BoshChat();
      entryCopy.sid = ChatUtil.formatNumber(entry.messageType, entry.requestId);
      entryCopy.nickname = null;
      entryCopy.host = entry.jid;
      entryCopy.jid = entry.sid;
      entryCopy.requestType = entry.requestId;
      entryCopy.sequence = entry.sequence;
      // For messageType 7 the sequence becomes requestId, and method joins url and host with a
      // space.
      if (entry.messageType == 7) {
         entryCopy.requestId = (int)entry.sequence;
         entryCopy.method = new StringBuffer().append(entry.url).append(" ").append(entry.host).toString();
      }

      return entryCopy;
   }

   /**
    * History record with every string field set to empty; a date fills method and splits into the
    * date part in url and the time part in host, which sortContacts compares.
    */
   public BoshChat(int id, String sid, String nickname, String date, boolean isRead) {
      this.nickname = "";
      this.sid = "";
      this.method = "";
      this.url = "";
      this.host = "";
      this.name = "";
      this.jid = "";
      this.requestType = 1;
      this.ackCount = 4;
      this.messageType = -1;
      this.requestId = id;
      if (sid != null) {
         this.sid = sid;
      }

      if (nickname != null) {
         this.nickname = nickname;
      }

      if (date != null && date.length() > 0) {
         this.method = date;
         // Dates 20 to 24 chars long go through parseDateTime; any other length goes through
         // reformatDate and extractTime. A null or empty date uses the current time instead.
         if (date.length() >= 20 && date.length() <= 24) {
            String[] dateParts = BaseScreen2.parseDateTime(date);
            this.url = dateParts[0];
            this.host = dateParts[1];
         } else {
            this.url = BaseScreen2.reformatDate(date);
            this.host = BaseScreen2.extractTime(date);
         }
      } else {
         this.url = BaseScreen2.formatDate(System.currentTimeMillis());
         this.host = BaseScreen2.formatTime(System.currentTimeMillis());
      }

      this.needsLogin = isRead;
   }

   /**
    * Account record: name holds the username, jid the password, and running the save-password
    * choice; null arguments leave the fields empty.
    */
   public BoshChat(String username, String password, String nickname, boolean savePassword) {
      this.name = "";
      this.jid = "";
      this.nickname = "";
      this.sid = "";
      this.method = "";
      if (username != null) {
         this.name = username;
      }

      if (password != null) {
         this.jid = password;
      }

      if (nickname != null) {
         this.nickname = nickname;
      }

      this.running = savePassword;
   }

   /**
    * Handles an opening tag from readStream: the first body of a session sets up the session,
    * later session bodies are only checked for terminate, and every other tag becomes a new
    * current element.
    */
   public void onStartElement(String name, Hashtable attributes) {
      if (name.equals("body") && attributes != null) {
         if (this.needsLogin) {
            this.sid = (String)attributes.get("sid");
            // polling is in seconds and is stored in milliseconds. Example: polling "5" gives
            // 5000. A body without polling makes Integer.valueOf throw NumberFormatException.
            this.requestType = Integer.valueOf((String)attributes.get("polling")).intValue() * 1000;
            // Without authid a poll body is queued and needsLogin stays true, so the next body is
            // again treated as the creation reply.
            if (attributes.get("authid") == null) {
               synchronized(this.outgoing) {
                  this.enqueue(this.buildPollBody());
                  return;
               }
            }

            this.needsLogin = false;
            this.running = true;
            this.listener.onSessionCreated(attributes);
            return;
         }

         String xmlns = (String)attributes.get("xmlns");
         if (xmlns != null && xmlns.equals("http://jabber.org/protocol/httpbind")) {
            // A body of type terminate is the server closing the session: a clean close, told as
            // the client's own terminate is (onError(null)), once (another request of the session
            // gets a terminate too).
            if ("terminate".equals(attributes.get("type")) && this.busy) {
               this.busy = false;
               this.listener.onError(null);
            }
            return;
         }
      }

      // message, iq and presence get their own element classes, and any other name a plain
      // XmlElement; each new element takes the current one as its parent.
      if (!name.equals("message")) {
         if (!name.equals("iq")) {
            if (name.equals("presence")) {
               this.currentBlock = new Presence(this.currentBlock, attributes);
               return;
            }

            this.currentBlock = new XmlElement(name, this.currentBlock, attributes);
            return;
         }

         this.currentBlock = new IqStanza(this.currentBlock, attributes);
         return;
      }

      this.currentBlock = new Message(this.currentBlock, attributes);
   }

   /**
    * Reads tags and text from input until end of stream or until running is cleared, calling
    * onText, onStartElement and onEndElement on parent.
    */
   public void readStream(Reader input) throws IOException {
      this.input = input;

      try {
         this.running = true;

         while(this.running) {
            boolean selfClosing = false;
            Hashtable attrs = null;
            // Text mode keeps quote characters, so text between tags reaches onText unchanged
            // apart from unescaping.
            String token = this.readToken(this.scanner, true);
            String name = null;
            boolean opening = true;
            // text that precedes the next tag
            this.parent.onText(BaseScreen2.unescapeXml(token));

            while(true) {
               int startIdx = 0;
               token = this.readToken(this.session, false);
               int length = token.length();
               // A leading slash marks a closing tag and a trailing slash a self-closing one; both
               // are cut from the tag text.
               if (token.startsWith("/")) {
                  opening = false;
                  startIdx = startIdx + 1;
               }

               if (token.endsWith("/")) {
                  --length;
                  selfClosing = true;
               }

               boolean endsWith = token.endsWith(" ");
               if (endsWith) {
                  --length;
               }

               String tagPart;
               if (startIdx > length) {
                  tagPart = "";
               } else {
                  tagPart = token.substring(startIdx, length);
               }

               // The first piece of a tag is its name, lowercased; each later piece is an
               // attribute written as name=value.
               if (name != null) {
                  if (attrs == null) {
                     attrs = new Hashtable();
                  }

                  int valueEnd = tagPart.length();
                  // 61 is '='; a piece without it is skipped. Example: x="a" gives valIdx 1, the
                  // quotes at 2 and 4 are cut, and attribute x gets a; a bare x= gets an empty
                  // value.
                  int valIdx = tagPart.indexOf(61);
                  if (valIdx != -1) {
                     int valueStart = valIdx + 1;
                     String attrName = tagPart.substring(0, valIdx);
                     if (valueStart < tagPart.length()) {
                        char first = tagPart.charAt(valueStart);
                        if (first == '"' || first == '\'') {
                           ++valueStart;
                        }

                        char last = tagPart.charAt(valueEnd - 1);
                        if (valueEnd > valueStart && (last == '"' || last == '\'')) {
                           --valueEnd;
                        }

                        attrs.put(attrName, BaseScreen2.unescapeXml(tagPart.substring(valueStart, valueEnd)));
                     } else {
                        attrs.put(attrName, "");
                     }
                  }
               } else {
                  name = tagPart.toLowerCase();
               }

               // a trailing space means more attributes follow in this tag
               if (endsWith) {
                  continue;
               }

               // Tags starting with '?', such as an XML declaration, are dropped.
               if (!name.startsWith("?")) {
                  String tag = name.toLowerCase();
                  if (opening) {
                     // nickname gets the first opening tag name other than body, and only while it
                     // is null.
                     if (this.nickname == null && !tag.equals("body")) {
                        this.nickname = tag;
                     }

                     this.parent.onStartElement(tag, attrs);
                  }

                  // An opening tag that isn't self-closing stays open; a self-closing tag is both
                  // started and ended, and a closing tag is only ended.
                  if (!selfClosing && opening) {
                     break;
                  }

                  this.parent.onEndElement(tag);
               }
               break;
            }
         }
      } catch (AppException e) {
         // end of stream
      } catch (OutOfMemoryError e) {
         // Running out of memory stops the parse after a garbage collection and a status message.
         ChatController.collectGarbageAndShowStatus();
      }

   }

   /**
    * Reads one token: chars up to the first one the filter accepts outside quotes, or up to char 0
    * or end of stream. The stopping char is kept unless it is 0, '<' or '>'.
    */
   private String readToken(IndexFilter scanner, boolean scanOnly) throws IOException, AppException {
      StringBuffer sb = new StringBuffer();
      int inc = this.input.read();
      boolean inQuote = false;
      // End of stream before any char throws AppException, which readStream takes as the end of
      // the stream.
      if (inc == -1) {
         throw new AppException();
      } else {
         int count = 1;

         // Inside quotes (double or single) the filter is ignored, so spaces in a quoted value don't
         // split the token. In tag mode the quote characters themselves are dropped.
         while(inc != 0 && inc != -1 && (inQuote || !scanner.accepts(inc))) {
            // 34 and 39 are the double and single quote; in tag mode they only toggle the quote
            // state and are not stored.
            if (!scanOnly && (inc == 34 || inc == 39)) {
               if (!inQuote) {
                  inQuote = true;
               } else {
                  inQuote = false;
               }
            } else {
               sb.append((char)inc);
            }

            inc = this.input.read();
            ++count;
         }

         if (inc != 0 && inc != 60 && inc != 62) {
            sb.append((char)inc);
         }

         String token = sb.toString();
         // count includes the stopping char, so each char read is counted once as received.
         ChatController.getInstance().addReceivedBytes(count);
         return token;
      }
   }

   /**
    * Requests a call to callee; the reply comes to accept because this instance becomes the
    * connection's listener. restoreAfterDial is kept in needsLogin for dialNumber.
    */
   public void startCall(Contact2 callee, boolean restoreAfterDial) {
      ChatController.markCall();
      this.needsLogin = restoreAfterDial;
      this.groupMode = false;
      this.requestType = 5;
      BoshChat.selectedContact = callee;
      this.uiController.getConnection().setListener(this);
      // A contact whose availability isn't 2 gets a cannot-call message, unless its service type
      // is the literal named here.
      if (BoshChat.selectedContact.availability != 2 && !BoshChat.selectedContact.serviceType.equals("skype")) {
         this.uiController.showDialog(3, null, ChatController.getFormattedText(6019, BoshChat.selectedContact.getDisplayName()), this);
         return;
      }

      this.uiController.getConnection().setListener(this);
      this.uiController.showDialog(1, null, null, ChatController.getFormattedText(6002, callee.getDisplayName()), this, null);
      this.uiController.getConnection().requestCall(callee.getFullJid(), callee.serviceType);
   }

   /**
    * Files an image entry under oldName for the JID left in sid by setAvatarJid and the status
    * left in jid by requestAvatarHash; type becomes the entry's total size for setPageSize.
    */
   public void startReceive(String oldName, String newName, int type) {
      // Nothing happens unless sid, oldName and newName are all non-empty.
      if (this.sid != null && newName != null && !newName.equals("") && !oldName.equals("") && !this.sid.equals("")) {
         BoshChat ba = new BoshChat(oldName, this.sid);
         ba.messageType = type;
         ba.jid = this.jid;
         // When the JID equals newName the entry becomes currentEntry instead of going into the
         // bounded tables.
         if (!this.sid.equals(newName)) {
            if (this.entries.contains(oldName)) {
               this.entries.remove(oldName);
            }

            this.entries.putBounded(oldName, ba);
            this.jidIndex.putBounded(this.sid, oldName);
         } else {
            this.currentEntry = ba;
         }

         // sid is cleared, so each startReceive needs a fresh setAvatarJid.
         this.sid = null;
      }
   }

   /**
    * Stores an avatar and its jid value under userId; an existing entry changes only when the
    * stored jid differs from the new one.
    */
   public void putAvatar(String userId, String jid, Image avatar) {
      BoshChat ba = (BoshChat)this.avatars.get(userId);
      if (ba != null) {
         if (ba.jid.compareTo(jid) != 0) {
            ba.jid = jid;
            ba.avatar = avatar;
            this.avatars.put(userId, ba);
         }
      } else {
         ba = new BoshChat("", userId);
         ba.jid = jid;
         ba.avatar = avatar;
         this.avatars.put(userId, ba);
      }

   }

   /**
    * Looks up a transfer entry by JID: first currentEntry, compared without case, then jidIndex
    * and entries, where the match is exact. Returns null when nothing matches.
    */
   public Image getAvatar(String jid) {
      if (jid != null) {
         if (this.currentEntry != null && this.currentEntry.url.toLowerCase().equals(jid.toLowerCase())) {
            return this.currentEntry.avatar;
         }

         String sid = (String)this.jidIndex.get(jid);
         if (sid != null) {
            BoshChat ba = (BoshChat)this.entries.get(sid);
            if (ba != null) {
               return ba.avatar;
            }
         }
      }

      return null;
   }

   /**
    * Same lookup as getAvatar, returning the jid value kept with the entry.
    */
   public String getStatus(String jid) {
      if (jid != null) {
         if (this.currentEntry != null && this.currentEntry.url.toLowerCase().equals(jid.toLowerCase())) {
            return this.currentEntry.jid;
         }

         String sid = (String)this.jidIndex.get(jid);
         if (sid != null) {
            BoshChat ba = (BoshChat)this.entries.get(sid);
            if (ba != null) {
               return ba.jid;
            }
         }
      }

      return null;
   }

   /**
    * Transfer lookups below go by entry name, checking currentEntry before the entries table; an
    * unknown name gives null, false or nothing.
    */
   public Image getTransfer(String sid) {
      if (this.currentEntry != null && this.currentEntry.name.equals(sid)) {
         return this.currentEntry.avatar;
      } else {
         BoshChat ba = (BoshChat)this.entries.get(sid);
         return ba != null ? ba.avatar : null;
      }
   }

   public boolean hasTransfer(String sid) {
      if (this.currentEntry != null && this.currentEntry.name.equals(sid)) {
         // True once the chunks received match the page count set by openStream.
         return this.currentEntry.isAcknowledged();
      } else {
         BoshChat ba = (BoshChat)this.entries.get(sid);
         return ba != null ? ba.isAcknowledged() : false;
      }
   }

   public void closeTransfer(String sid) {
      if (this.currentEntry != null && this.currentEntry.name.equals(sid)) {
         // Turns the collected chunks into the entry's image.
         this.currentEntry.finishImage();
      } else {
         BoshChat ba = (BoshChat)this.entries.get(sid);
         if (ba != null) {
            ba.finishImage();
         }
      }

   }

   /**
    * Adds one base64 chunk to the named entry; null arguments or an unknown name drop it.
    */
   public void appendData(String name, String data) {
      if (name != null && data != null) {
         if (this.currentEntry != null && this.currentEntry.name.equals(name)) {
            this.currentEntry.appendChunk(data);
         } else {
            BoshChat ba = (BoshChat)this.entries.get(name);
            if (ba != null) {
               ba.appendChunk(data);
            }
         }
      }

   }

   /**
    * Sets the page size of the named entry, which fixes how many chunks complete it; a count of
    * zero or less is ignored.
    */
   public void openStream(String sid, int count) {
      if (sid != null && count > 0) {
         if (this.currentEntry != null && this.currentEntry.name.equals(sid)) {
            this.currentEntry.setPageSize(count);
         } else {
            BoshChat ba = (BoshChat)this.entries.get(sid);
            if (ba != null) {
               ba.setPageSize(count);
            }
         }
      }

   }

   /**
    * Handles the resource menu built by open; commands that don't keep the menu open clear both
    * menu stacks first.
    */
   public void onResult(Command2 command) {
      if (!command.keepsMenuOpen()) {
         this.uiController.getCurrentScreen().clearMenuStack();
         this.uiController.getCurrentScreen().clearPopupStack();
      }

      int index = command.id;
      switch(index) {
      case 25:
      case 26:
      case 27:
         // Ids 25 to 27 pick selectionList entries 0 to 2; the resource's connection text becomes
         // the contact's group name before the pending action runs.
         BaseScreen2 resource = (BaseScreen2)selectionList.elementAt(index - 25);
         this.contact.setGroupName(resource.connectionText);
         this.processPending();
         break;
      default:
      }
   }

   /**
    * Wraps each contact in an unread history record with messageType 5, which makes isRemote
    * false; a null list gives an empty Vector.
    */
   public static Vector wrapContacts(Vector contactList) {
      Vector result = new Vector();
      if (contactList != null) {
         for(int i = 0; i < contactList.size(); ++i) {
            Contact2 c = (Contact2)contactList.elementAt(i);
            BoshChat entry = new BoshChat(0, c.jid, c.getDisplayName(), null, false);
            entry.messageType = 5;
            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * Appends every element of source to target in order; a null source adds nothing.
    */
   public static void mergeInto(Vector source, Vector target) {
      if (source != null) {
         for(int i = 0; i < source.size(); ++i) {
            target.addElement(source.elementAt(i));
         }
      }

   }

   /**
    * Closes the dialog, plays the alert and asks the platform to dial through a tel: request; a
    * missing handler is ignored.
    */
   private void dialNumber() {
      this.uiController.closeDialog();
      ChatController.markDial();
      this.uiController.playAlert(5);

      try {
         Nimbuzz.getInstance().platformRequest(new StringBuffer().append("tel:").append(phoneNumber).toString());
      } catch (ConnectionNotFoundException e) {
      }

      phoneNumber = null;
      // needsLogin here is the restoreAfterDial flag from joinGroup or startCall; it chooses
      // between restoring the saved screen and going back, and is cleared after use.
      if (this.needsLogin) {
         this.needsLogin = false;
         this.uiController.restoreScreen();
      } else {
         this.uiController.goBack();
      }

   }

   /**
    * Builds the list text from the resolved contact name behind a label; a voice message adds a
    * second line.
    */
   public String getDisplayText() {
      String text = "";
      if (this.jid != null && !this.jid.equals("")) {
         text = this.resolveName();
         if (!BaseScreen2.isEmpty(text)) {
            text = new StringBuffer().append(ChatController.getText(12512)).append(" ").append(text).toString();
         }
      }

      // Example: requestId 12 and method X add the line "12 s - X".
      if (this.url != null && this.url.equals("voicemessage")) {
         return new StringBuffer().append(text).append("\n").append(this.requestId).append(" s - ").append(this.method).toString();
      }

      return text;
   }

   /**
    * Adds "@" and the controller's domain to a jid without '@' before looking it up. Example:
    * user1 is looked up as user1@ plus the domain. With no match the raw jid is returned.
    */
   public String resolveName() {
      String contactId = this.jid;
      if (contactId.indexOf("@") == -1) {
         contactId = new StringBuffer().append(contactId).append("@").append(ChatController.getDomain()).toString();
      }

      Contact2 c = ChatController.getInstance().findContact(contactId);
      if (c != null) {
         return c.getDisplayName();
      } else {
         return this.jid;
      }
   }

   /**
    * Decodes one base64 chunk and stores its bytes as chars; a chunk is counted only when it is
    * stored.
    */
   public void appendChunk(String s) {
      if (this.imageBuffer == null) {
         this.imageBuffer = new StringBuffer();
      }

      if (this.imageBuffer != null) {
         try {
            this.imageBuffer.append(new String(ChatUtil.decodeBase64(s)));
            ++this.ackCount;
         } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
         }
      }

   }

   public void finishImage() {
      if (this.imageBuffer != null && this.imageBuffer.length() > 0) {
         try {
            // getBytes turns the stored chars back into bytes with the same default charset the
            // String constructor in appendChunk used.
            byte[] imageData = this.imageBuffer.toString().getBytes();
            this.avatar = Image.createImage(imageData, 0, imageData.length);
            this.imageBuffer = null;
            this.imageBuffer = null;
         } catch (Exception e) {
         } catch (OutOfMemoryError e) {
            ChatController.collectGarbageAndShowStatus();
         }
      }

   }

   /**
    * Creates a new group chat with the same name and display name as g, owned by the current
    * account's JID; accept finishes the work when the server confirms.
    */
   public void loadGroup(ContactGroup g) {
      BoshChat.selectedGroup = g;
      this.uiController.getConnection().setListener(this);
      this.uiController.showDialog(1, null, null, ChatController.getText(6021), this, null);
      BoshChat.groupCopy = new ContactGroup(g.name);
      BoshChat.groupCopy.setDisplayName(g.displayName);
      this.uiController.getConnection().createGroupChat(BoshChat.groupCopy.displayName, this.uiController.getCurrentAccount().jid, true, null);
   }

   /**
    * Opens a text box whose text onTextEntered sends to every member of the group.
    */
   public void openGroup(ContactGroup group) {
      this.requestType = 2;
      BoshChat.selectedGroup = group;
      this.uiController.openTextBox(null, this, ChatController.getFormattedText(6504, group.name), null, 250, 0, true, null, null, ChatUtil.isPredictiveInput());
   }

   public void setY(int command) {
      this.uiController.closeDialog();
   }

   /**
    * Answers a dialog: command 7 after a number has arrived, or 36 or 37, accepts the call or
    * conference with the fields stored by accept; the dialog closes either way.
    */
   public void setX(int command) {
      if (command == 7 && numberReady || command == 36 || command == 37) {
         if (this.groupMode) {
            this.uiController.getConnection().acceptConference(this.url, this.method, this.sid, this.conferenceJids, this.conferenceTransports);
            this.conferenceJids = null;
            this.conferenceTransports = null;
         } else {
            this.uiController.getConnection().acceptCall(this.url, this.method, this.sid, this.nickname, this.jid);
         }
      }

      this.uiController.closeDialog();
   }

   /**
    * For call requests (5 and 6), command 7 after a number has arrived dials it; 36 and 37 dial
    * for any request other than 1 or 2. Every other case goes back.
    */
   public void setC(int command) {
      if (this.requestType != 1 && this.requestType != 2) {
         if ((this.requestType == 5 || this.requestType == 6) && command == 7 && numberReady) {
            this.dialNumber();
         } else if (command == 36 || command == 37) {
            this.dialNumber();
         } else {
            this.uiController.goBack();
         }
      } else {
         this.uiController.goBack();
      }

   }

   /**
    * Sets the page size and derives the page count as the total in messageType divided by the
    * size, rounded up, with at least 1. Example: total 10 and size 4 give 2 with remainder 2, so 3
    * pages.
    */
   public void setPageSize(int pageSize) {
      this.requestType = pageSize;
      this.requestId = 1;
      if (this.requestType > 0 && this.messageType > 0 && this.messageType > this.requestType) {
         this.requestId = this.messageType / this.requestType;
         if (this.messageType % this.requestType > 0) {
            ++this.requestId;
         }
      }

   }

   public void setMethod(String method) {
      if (method != null) {
         this.method = method;
      }

   }

   public void setAvatarJid(String sid) {
      if (sid != null) {
         this.sid = sid;
      }

   }

   /**
    * Text that arrives when no element is open is dropped.
    */
   public void onText(String text) {
      if (this.currentBlock != null) {
         this.currentBlock.appendText(text);
      }

   }

   /**
    * Pops the current element: a nested one is added to its parent, and a top-level one is
    * dispatched or rejected. A body end tag finds no element open and does nothing.
    */
   public void onEndElement(String name) {
      if (this.currentBlock != null) {
         XmlElement parent = this.currentBlock.getParent();
         if (parent == null) {
            // Only iq, message, presence, stream features and auth results may stand at the top
            // level; anything else ends the session as fatal.
            if (!(this.currentBlock instanceof IqStanza) && !(this.currentBlock instanceof Message) && !(this.currentBlock instanceof Presence) && !ChatUtil.isStreamFeatures(this.currentBlock) && !ChatUtil.isAuthResult(this.currentBlock)) {
               this.busy = false;
               this.listener.onFatalError(new Exception("Unexpected data block received."));
            } else {
               this.listener.onElement(this.currentBlock);
            }
         } else {
            parent.addChild(this.currentBlock);
         }

         this.currentBlock = parent;
      }

   }

   /**
    * Sizes the three caches by tile size: 20 for tile size 20, 25 for 32, and 15 for any other.
    */
   private BoshChat(ChatController c) {
      int j = 15;
      if (BaseScreen2.tileSize != 20) {
         if (BaseScreen2.tileSize == 32) {
            j = 25;
         }
      } else {
         j = 20;
      }

      this.entries = new BoundedHashtable(j);
      this.jidIndex = new BoundedHashtable(j);
      this.avatars = new BoundedHashtable(j);
      this.uiController = c;
   }

   /**
    * A sequence that isn't a number becomes 0, as does a null one.
    */
   public BoshChat(String fileName, boolean isFolder, String folderUrl, String sequence, String description) {
      this(fileName, isFolder, folderUrl, 0L, description);
      if (sequence != null) {
         try {
            this.sequence = Long.parseLong(sequence);
         } catch (NumberFormatException e) {
            this.sequence = 0L;
         }
      }

   }

   /**
    * File record: host holds the file name, nickname the folder URL, and sid the description.
    */
   public BoshChat(String fileName, boolean isFolder, String folderUrl, long sequence, String description) {
      this.method = "";
      this.host = fileName;
      this.nickname = folderUrl;
      this.sequence = sequence;
      this.sid = description;
   }

   public BoshChat() {
      this.method = "";
   }

   public void clearSelection() {
      this.group = null;
      this.contact = null;
   }

   public void clearBusy() {
      this.busy = false;
   }

   public void clearRunning() {
      this.running = false;
   }

   /**
    * Builds through the private ChatUtil constructor, which sets sid to empty and requestId to 3.
    */
   public BoshChat(ChatUtil o, ContactEntry e) {
      this(o);
   }

   public static void sendQueued(BoshChat entry, String xml) {
      entry.enqueue(xml);
   }

   public void setSessionId(String slot) {
      this.sid = slot;
   }

   public void requestAvatarHash(String jid) {
      this.jid = jid;
   }

   public void setAvatar(Image avatar) {
      this.avatar = avatar;
   }

   public void setTarget(Object target) {
      this.target = target;
   }

   public void setRequestId(int requestId) {
      this.requestId = requestId;
   }

   private BoshChat(ChatUtil o) {
      this.sid = "";
      this.requestId = 3;
   }

   /**
    * requestId -1 gives run one attempt and no onMessage(null) at its end.
    */
   public BoshChat(boolean flag) {
      this.requestId = -1;
      this.uiController = ChatController.getInstance();
   }

   /**
    * Parser instance: the two filters drive readToken, and callbacks go to chatListener.
    */
   public BoshChat(ConnectionListener chatListener) {
      this.scanner = new MessageQueueWorker(this);
      this.session = new ChatUtil(this);
      this.parent = chatListener;
   }

   /**
    * Transfer or avatar entry: name is the key, url the JID, and the buffer is ready for chunks.
    */
   public BoshChat(String name, String url) {
      this.imageBuffer = new StringBuffer();
      this.avatar = null;
      this.url = null;
      this.name = null;
      this.jid = null;
      this.name = name;
      this.url = url;
   }

   /**
    * Each start method launches a new thread running run. This form and startPost keep the current
    * requestId as the retry limit.
    */
   public void startGet(String url, int type) {
      this.url = url;
      this.requestType = type;
      this.method = "GET";
      (new Thread(this)).start();
   }

   public void startGet(String url, int type, String sid, int retries) {
      this.sid = sid;
      this.url = url;
      this.requestType = type;
      this.method = "GET";
      this.requestId = retries;
      (new Thread(this)).start();
   }

   public void startPost(String url, int type, byte[] body) {
      this.url = url;
      this.postBody = body;
      this.requestType = type;
      this.method = "POST";
      (new Thread(this)).start();
   }

   /**
    * Returns the shared instance, creating it on the first call; later calls ignore controller.
    */
   public static BoshChat getInstance(ChatController controller) {
      if (instance == null) {
         // controller is a ChatController, so this calls the private constructor that sizes the
         // caches, not the parser constructor.
         instance = new BoshChat(controller);
      }

      return instance;
   }

   /**
    * Checks the serialized body text for a terminate type attribute.
    */
   public static boolean isTerminate(BoshChat boshChat, String xml) {
      if (xml.indexOf("type=\"terminate\"") != -1) {
         return true;
      }

      return false;
   }

   /**
    * True when address contains "@" followed by the connection's server domain.
    */
   public static boolean isOwnAddress(String address) {
      if (address.indexOf(new StringBuffer().append("@").append(ChatController.getInstance().getConnection().getServerDomain()).toString()) != -1) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isRemote() {
      return this.messageType != 5;
   }

   public boolean isAcknowledged() {
      // A transfer is complete once chunks were counted and their number equals the page count
      // from setPageSize.
      return this.ackCount > 0 && this.ackCount == this.requestId;
   }

   public String getDisplayName() {
      // An empty sid falls back to name.
      return this.sid.equals("") ? this.name : this.sid;
   }

   public String getStatusMessage() {
      return this.statusMessage;
   }

   public void setStatusMessage(String statusMessage) {
      if (statusMessage != null) {
         this.statusMessage = statusMessage;
      }

   }

   /**
    * The account's second status text is its nickname (the profile's), kept in the account record.
    */
   public String getStatusExtra() {
      return this.nickname;
   }

   public void setStatusExtra(String nickname) {
      if (nickname != null) {
         this.nickname = nickname;
      }

   }

   public static String typeLabel(String type) {
      if (type.equals("voicemessage")) {
         return ChatController.getText(519);
      } else if (type.equals("audio")) {
         return ChatController.getText(12531);
      } else if (type.equals("image")) {
         return ChatController.getText(12530);
      } else {
         return type.equals("video") ? ChatController.getText(12532) : ChatController.getText(12529);
      }
   }

   /**
    * Rounds up to the next of 16, 32, 40, 72 or 256 and leaves larger values unchanged. Example:
    * 33 gives 40, and 300 stays 300.
    */
   public static int bucketSize(int j) {
      if (j > 16) {
         if (j > 32) {
            if (j > 40) {
               if (j > 72) {
                  if (j > 256) {
                     return j;
                  }
                  return 256;
               }
               return 72;
            }
            return 40;
         }
         return 32;
      }
      return 16;
   }

   public static boolean isBusy(BoshChat boshChat) {
      return boshChat.busy;
   }

   public static SessionEventDispatcher getListener(BoshChat boshChat) {
      return boshChat.listener;
   }

   public static Vector getOutgoing(BoshChat boshChat) {
      return boshChat.outgoing;
   }

   public static String sidOf(BoshChat boshChat) {
      return boshChat.sid;
   }

   public String getSid() {
      return this.sid;
   }

   public String getMethod() {
      return this.method;
   }

   public String getRequestMethod() {
      return this.method;
   }

   public static int requestTypeOf(BoshChat boshChat) {
      return boshChat.requestType;
   }

   public Image getAvatarImage() {
      return this.avatar;
   }

   /**
    * Each call builds a poll body and uses up the next rid.
    */
   public static String xmlOf(BoshChat boshChat) {
      return boshChat.buildPollBody();
   }

   public static void setState(int option) {
      state = option;
   }

   public void onStateChanged(int command) {
   }

   public void onError(int command) {
   }

   /**
    * Callers hold this.outgoing's monitor, which Object.notify requires; notify wakes one thread
    * waiting on the queue.
    */
   private void enqueue(String req) {
      this.outgoing.addElement(req);
      this.outgoing.notify();
   }

   public Image getCachedAvatar(String userId) {
      BoshChat ba = (BoshChat)this.avatars.get(userId);
      return ba != null ? ba.avatar : null;
   }

   /**
    * Returns the jid value stored with the avatar, or null for an unknown user.
    */
   public String getCachedStatus(String userId) {
      BoshChat ba = (BoshChat)this.avatars.get(userId);
      return ba == null ? null : ba.jid;
   }

   public BoshChat(int id, String sid, String nickname, String date, String name, boolean isRead, int type) {
      this(id, sid, nickname, date, name, isRead);
      this.requestType = type;
   }

   public BoshChat(int id, String sid, String nickname, String date, boolean isRead, int type) {
      this(id, sid, nickname, date, isRead);
      this.requestType = type;
   }

   public BoshChat(int id, String sid, String nickname, String date, String name, boolean isRead) {
      this(id, sid, nickname, date, isRead);
      this.name = name;
   }

   public BoshChat(String username, String password, boolean savePassword) {
      this(username, password, null, savePassword);
   }

   /**
    * Empty body that only carries the sid and the next rid, used to poll while the session is set
    * up.
    */
   private String buildPollBody() {
      return new StringBuffer().append("<body sid=\"").append(this.sid).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++this.requestId)).append("\" ").append("/>").toString();
   }

   public static void staticClinitSuperClone() {
      // Repeats the class-load report made by the static initializer.
      MultiME.classLoaded("dr");
   }

   /**
    * Resets every static field to its initial value, so a later session starts with no selection,
    * number or menu.
    */
   public static void staticSuperCleaningRoutine() {
      selectionList = null;
      instance = null;
      selectedContact = null;
      selectedGroup = null;
      numberReady = false;
      groupCopy = null;
      state = 0;
      phoneNumber = null;
   }
}
