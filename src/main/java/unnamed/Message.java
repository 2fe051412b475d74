package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Elements of type <message></message>
 */
public class Message
   extends XmlElement
{
   static {
      MultiME.classLoaded("e");
   }

   /**
    * Constructs a message element with empty text
    *
    */
   public Message() {
      // No to attribute and no body.
      this(null);
   }

   /**
    * Sets the body of the message 
    * 
    * @param bodyText the text of the message body
    */
   public void setBody(String bodyText) {
      // Each call appends another body child. getBody returns only the first.
      XmlElement body = new XmlElement("body", null, null);
      body.appendText(bodyText);
      addChild(body);
   }

   /**
    * Constructs a message element
    *
    * @param to the value of the <code>to</code> attribute of the message
    */
   public Message(String to) {
      this(to, null);
   }

   /**
    * Constructs a message element under a parent element
    *
    * @param parentElement the parent element, null for a top-level one
    * @param attributeTable the attributes of the message
    */
   public Message(XmlElement parentElement, Hashtable attributeTable) {
      super(parentElement, attributeTable);
   }

   public String getTagName() {
      return "message";
   }

   /**
    * Get the sender jid of the message
    *
    * @return the value of the <code>from</code> attribute
    */
   public String getFrom() {
      return getAttribute("from");
   }

   /**
    * Gets the 'type' attribute of the extensible inner 'x' element
    */
   public String getExtType() {
      XmlElement x = getChild("x");
      if(x != null) {
         return x.getAttribute("type");
      }
      return null;
   }

   /**
    * Gets the '@id' attribute of the extensible inner 'x' element
    */
   public String getId() {
      XmlElement x = getChild("x");
      if(x != null) {
         return x.getAttribute("id");
      }
      return null;
   }

   /**
    * Chat state codes 11 to 15 are checked in this order, and the first child found wins. The
    * result is -1 when none is present. The codes match setChatState.
    */
   public int getChatState() {
      XmlElement state = getChild("active");
      if(state != null) {
         return 11;
      }
      state = getChild("composing");
      if(state != null) {
         return 12;
      }
      state = getChild("paused");
      if(state != null) {
         return 13;
      }
      state = getChild("inactive");
      if(state != null) {
         return 14;
      }
      state = getChild("gone");
      if(state != null) {
         return 15;
      }
      return -1;
   }

   /**
    * Get the type of the message    
    *
    * @return the type of the message
    */
   public int getMessageType() {
      // The default is 1, also used for "normal" and for unknown type strings. With no type
      // attribute, the result is 6 only if the first x child carries the namespace checked below.
      int type = 1;
      String typeStr = getAttribute("type");
      if(typeStr != null) {
         if(typeStr.equals("normal")) {
         }
         else if(typeStr.equals("chat")) {
            type = 2;
         }
         else if(typeStr.equals("groupchat")) {
            type = 3;
         }
         else if(typeStr.equals("headline")) {
            type = 4;
         }
         else if(typeStr.equals("error")) {
            type = 5;
         }
      }
      else {
         XmlElement c = getChild("x");
         boolean isAvatar = false;
         if(c != null) {
            String ns = c.getAttribute("xmlns");
            if(ns != null && ns.equals("http://nimbuzz.com/protocol/buzz")) {
               isAvatar = true;
            }
         }
         if(isAvatar) {
            type = 6;
         }
      }
      return type;
   }

   /**
    * Gets the error code from an error stanza
    * 
    * @return the code or 0 if this stanza is not an error
    */
   public int getErrorCode() {

      XmlElement error = null;
      // Only type 5 stanzas are searched. A missing code gives 0; parseInt throws
      // NumberFormatException when code is not numeric.
      if(getMessageType() == 5) {
         Vector children = this.getChildren();
         if(children != null) {
            for(int cc = children.size(), i = 0; i < cc; i++) {
               XmlElement child = (XmlElement) children.elementAt(i);
               if(child.getTagName().equals("error")) {
                  error = child;
                  break;
               }
            }
         }
      }
      if(error != null && error.getAttribute("code") != null) {
         return Integer.parseInt(error.getAttribute("code"));
      }
      return 0;
   }

   /**
    * Gets the child element of a given tag name
    * 
    * @param tagName the tag name of the child element
    * @return the child element or null
    */
   public XmlElement getChild(String tagName) {
      // Returns the first child with the given tag, or null when there are no children.
      XmlElement child = null;
      if(children != null) {
         for(int cc = children.size(), i = 0; i < cc; i++) {
            XmlElement element = (XmlElement) children.elementAt(i);
            if(element.getTagName().equals(tagName)) {
               child = element;
               break;
            }
         }
      }
      return child;
   }

   /**
    * Get the body of the message 
    *
    * @return the contents of the <body></body> child
    */
   public String getBody() {
      // Returns "" when there is no body child.
      String body = "";
      if(children != null) {
         for(int cc = children.size(), i = 0; i < cc; i++) {
            XmlElement element = (XmlElement) children.elementAt(i);
            if(element.getTagName().equals("body")) {
               body = element.getText();
               break;
            }
         }
      }
      return body;
   }

   /**
    * Uses the first x child in the jabber:x:delay namespace. The result is null when there is none
    * or it lacks a stamp.
    */
   public String getDelayStamp() {
      String stamp = null;
      Vector children = this.getChildren();
      if(children != null) {
         for(int cc = children.size(), i = 0; i < cc; i++) {
            XmlElement element = (XmlElement) children.elementAt(i);
            if(element.getTagName().equals("x")) {
               String ns = element.getAttribute("xmlns");
               if(ns != null && ns.equals("jabber:x:delay")) {
                  stamp = element.getAttribute("stamp");
                  break;
               }
            }
         }
      }
      return stamp;
   }

   /**
    * Constructs a message element
    * 
    * @param recips the list of recipients
    * @param body the body of the message
    */
   public Message(String[] recips, String body, String subject) {

      //formalities
      setAttribute("to", subject);

      //set addresses
      XmlElement addresses = new XmlElement("addresses", null, null);
      addresses.setAttribute("xmlns", "http://jabber.org/protocol/address");
      // The first recipient gets type "to" and the rest get "bcc", so three recipients give to,
      // bcc, bcc. An empty array still adds an empty addresses element.
      for(int i = 0; i < recips.length; i++) {
         XmlElement address = new XmlElement("address", null, null);
         if(i == 0) {
            address.setAttribute("type", "to");
         }
         else {
            address.setAttribute("type", "bcc");
         }
         address.setAttribute("jid", recips[i]);
         addresses.addChild(address);
      }
      addChild(addresses);

      //build message
      if(body != null) {
         setBody(body);
      }
   }

   /**
    * Constructs a message element
    * 
    * @param to the value of the <code>to</code> attribute of the message
    * @param body the body of the message
    */
   public Message(String to, String body) {

      //formalities
      if(to != null) {
         // A null to leaves the attribute unset.
         setAttribute("to", to);
      }

      //build message
      if(body != null) {
         setBody(body);
      }
   }

   /**
    * Makes a message of a desired type
    * 
    * @param type the type of the message
    */
   public void setMessageType(int type) {
      // Codes 1 to 5 are the inverse of getMessageType. Code 6 and any other value change nothing.
      String typeStr = null;
      switch(type) {
         case 1:
            typeStr = "normal";
            break;
         case 2:
            typeStr = "chat";
            break;
         case 3:
            typeStr = "groupchat";
            break;
         case 4:
            typeStr = "headline";
            break;
         case 5:
            typeStr = "error";
            break;

      }
      if(typeStr != null) {
         setAttribute("type", typeStr);
      }
   }

   /**
    * Marks the message with a chat state
    * 
    * @param stateId the chat state code
    */
   public void setChatState(int stateId) {
      // Codes 11 to 15 are the inverse of getChatState; other values add nothing. Calls only
      // append and never remove an earlier state.
      String state = null;
      switch(stateId) {
         case 11:
            state = "active";
            break;
         case 12:
            state = "composing";
            break;
         case 13:
            state = "paused";
            break;
         case 14:
            state = "inactive";
            break;
         case 15:
            state = "gone";
            break;
      }
      if(state != null) {
         XmlElement stateElem = new XmlElement(state, null, null);
         stateElem.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
         addChild(stateElem);
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("e");
   }

   public static void staticSuperCleaningRoutine() {}
}
