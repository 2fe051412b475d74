package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * XmlElement models an xml element with its attributes, text and children.
 */
public class XmlElement {
	
	/**
	 * Shared by all elements; staticSuperCleaningRoutine resets it to 0.
	 */
	public static int nestingLevel;
      
      private String tagName;

      // whether toString writes a closing tag
      public boolean closeTag = true;
	
	/**
	 * @hidden
	 */
	public Hashtable attributes;
	
	/**
	 * @hidden
	 */
	 public StringBuffer text;
	
	/**
	 * @hidden
	 */
	  public XmlElement parent;
      public Vector children;

      static {
    	  MultiME.classLoaded("bd");
      }
      
      /**
       * Get the element as bytes of its xml text.
       * @hidden
       */
      public byte[] toBytes() {
    	  // Encodes with the platform default encoding.
    	  return toString().getBytes();
      }
      
      /**
       * Get parent element.
       */
      public XmlElement getParent() { return parent; }
      
      /**
       * Get children.
       */
      public Vector getChildren() { return children; }
      
      public String getTagName() { return tagName; }

      public static void setNestingLevel(int level) { 
    	  XmlElement.nestingLevel = level;
      }
      
      /**
       * An element built this way has the tag name "unknown".
       */
      public XmlElement() {
    	  this("unknown",null,null);
      }
      
      /**
       * create an XMLelement with a parent.
       * @param parent The parent XMLElement
       * @param attributes Hashtable of XMl Attributes.
       */
      public XmlElement(XmlElement parent,Hashtable attributes) {
    	  this("unknown",parent,attributes);
      }
      
      /**
       * Leaves parent and attributes null.
       */
      public XmlElement(String name,boolean closeTag) {

    	  this.tagName = name;
    	  this.closeTag = closeTag;
      }
      
      /**
       * create an XMLelement with a parent.
       * @param name The tag name.
       * @param parent The parent XMLElement
       * @param attributes Hashtable of XMl Attributes.
       */
      public XmlElement(String name,XmlElement parent,Hashtable attributes) {

    	  this.parent = parent;
    	  this.attributes = attributes;
    	  this.tagName = name;
      }
      
      /**
       * appendText collects text data associated with an element.
       * @param add The text to add to the element.
       */
      public void appendText(String add) {
    	  // Text is created on first append. An element that never got text keeps null, and
    	  // getText() then returns null rather than "".
    	  if (text == null)
    		  text = new StringBuffer();
    	  text.append(add);
      }

      /**
       * addChild is used to add a child to an element.
       * @param child The child to add.
       */
      public void addChild(XmlElement child) {
    	  // Children are created on first add, so getChildren() returns null for an element
    	  // without children.
    	  if (children == null) 
    		  children = new Vector();
    	  children.addElement(child);    
      }
      
      /**
       * Sets an attribute if both name and value are not null.
       * @param name
       * @param value
       */
      public void setAttribute(String name, String value) {
    	  // A null name or value is silently ignored.
    	  if (name != null && value != null) {
    		  if (attributes == null)
    			  attributes = new Hashtable();
    		  attributes.put(name,value);
   		  }
      }

      /**
       * @return the element text or null.
       */
      public String getText() {
    	  // When recoding is needed, the text's characters are turned back into bytes with the
    	  // default encoding and read again as UTF-8. If UTF-8 is unsupported, the text is
    	  // returned unchanged.
    	  String string = null;
    	  if (text != null) 
    		  if (!ChatController.needsUtf8Recode())
    		     string = text.toString();
    		  else {
    			  try {
    	   	    	      string = new String(text.toString().getBytes(),"UTF-8");
    			  } catch (UnsupportedEncodingException e) {
    				  string = text.toString();
    			  }
    		  }
    	  
    	  return string;
      }
      
      /**
       * 
       * @param name
       * @return  the element attribute value.
       */
      public String getAttribute(String name) {
    	  String result = null;
    	  // Returns null when there are no attributes or the name is absent; values are recoded
    	  // the same way as getText().
    	  if (attributes != null && !attributes.isEmpty()) {
    		  Object o = attributes.get(name);
    		  if (o != null) {
    			  if (!ChatController.needsUtf8Recode())
    		          result = (String)o;
    			  else {
    				  try {
    					   result = new String(((String)o).getBytes(),"UTF-8");
    				  } catch (UnsupportedEncodingException e) {
    					  result = (String)o;
    				  } 
    			  }			   
    		  }
    	  }
    	  return result;
      }
      
      /**
       * Attributes are written in Hashtable order, not insertion order. Values and text are
       * appended as stored, so any escaping must already be in them.
       */
      public String toString() {
    	   StringBuffer str = new StringBuffer("<");   		   
           str.append(getTagName());
           if (attributes != null)
           {
        	   Enumeration enumeration = attributes.keys();
        	   while (enumeration.hasMoreElements()) {
        		   String key = (String)enumeration.nextElement();
        		   String attr = (String)attributes.get(key);
        		   str.append(' ');
        		   str.append(key);
        		   str.append("=\"");
        		   str.append(attr);
        		   str.append('"');        			  
        	   }
           }
           str.append('>');
           String tagBegin = str.toString();
           StringBuffer result = new StringBuffer(tagBegin);
           if (text != null) {
        	  result.append((Object) text); 
           }
           if (children != null) {
        	   Enumeration enumeration = children.elements();
        	   while (enumeration.hasMoreElements()) {
        		   XmlElement child = (XmlElement)enumeration.nextElement();
        		   result.append(child.toString());
        	   }
           }
           // With closeTag false the element is left open: <a x="1">t is written without </a>, but
           // children are still included.
           if (closeTag) {
	           StringBuffer tagEnd = new StringBuffer("</");   		   
	           tagEnd.append(getTagName());
	           tagEnd.append('>');
	           result.append(tagEnd.toString());
           }
           return result.toString();
      }
      
      /**
       * Returns null, not an empty Vector, when nothing matches; matches keep child order.
       */
      public Vector getChildrenByName(String name) {
    	  Vector result = null;
    	  
    	  if (children == null || children.size() == 0)
    		  return result;
    	 
    	  for (int i=0;i<children.size();i++) {
    		  XmlElement element = (XmlElement)children.elementAt(i);
     		  if (element.getTagName().equals(name)) {
     			  if (result == null)
     				  result = new Vector();
     			  result.addElement(element);
     		  }
    	  }
    	  return result;
      }

      /**
       * getChild is is a utility method to get the first child named "name".
       * @param name The name to search for.
       * @return  A child XMLElement or null.
       */
      public XmlElement getChild(String name) {
    	 // Returns the first child with that tag name, in child order.
    	 XmlElement result = null;
    	 
   		 if (children == null || children.size() == 0)
    		  return result;
    	 
         for (int i=0;i<children.size();i++) {
        	 	XmlElement element = (XmlElement)children.elementAt(i);
     		if (element.getTagName().equals(name)) {
     			result = element;
     		    break;      			 
     		}
    	  }
         return result;
      }

      public static void staticClinitSuperClone() {
    	  MultiME.classLoaded("bd");
      }

      public static void staticSuperCleaningRoutine() {
    	  nestingLevel = 0;
      }
      
}
