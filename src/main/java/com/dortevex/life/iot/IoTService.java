/*
 * Holds a flat key-value payload for an IoT service message and converts it between that map and
 * XMPP XML. Callers fill the map with the typed put methods, and toXML turns it into a service
 * element with one child per entry. Incoming XML goes the other way: ExtensionProvider hands its
 * parser to parseXML, and values reads a whole stream. Both store element text as strings, which
 * is why the typed getters parse strings. The map is the state both directions share; name, jid,
 * version and timestamp sit beside it.
 */
package com.dortevex.life.iot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.dortevex.life.core.LifeKit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Plugs into Smack as an extension element, and clone goes through the copy constructor rather
 * than Object.clone.
 */
public class IoTService implements ExtensionElement,Cloneable{
    public static final String NAMESPACE = "urn:xmpp:iot:control";
    public static final String NOTIFY_NAMESPACE ="urn:xmpp:iot:notify";
    public static final String REMOVE_NAMESPACE ="urn:xmpp:iot:deviceremove";
    public static final String ELEMENT_NAME = "iot";
    /**
     * Each instance keeps its own name, which constructors and the setter assign and toXML
     * writes.
     */
    public String serviceName = "android";
    private String jid;
    private String version;
    private long timestamp;//时间戳
    private String delaytime;//延迟时间
    /**
     * The payload map. The runtime type of each value decides the child tag toXML writes. Being a
     * HashMap, it keeps no insertion order.
     */
    private Map<String,Object> fileds;
    /**
     * Read from LifeKit when each instance is created; only the three-argument constructor
     * replaces it.
     */
    private XMPPConnection connection = LifeKit.getConnection();
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<OnValueChangeListener> valueChangeListeners = new ArrayList<>();


    public interface Callback{
        /**
         * 参数返回处理
         * @param service
         */
        void complete(IoTService service);

        /**
         * 错误处理
         * @param exception
         */
        void exception(Exception exception);
    }
    public interface OnValueChangeListener {
        /**
         * 监听值变化
         * @param iot
         */
        void onValueChange(IoTService iot);
    }
    public IoTService(){
        fileds = new HashMap<>();
    }

    /**
     * Copies the name, the jid and the entries into a new HashMap. Entry values such as byte
     * arrays, Bundles and lists are shared with the source, not duplicated. Version, timestamp and
     * delaytime keep their defaults, and connection comes from LifeKit again.
     */
    public IoTService(IoTService other){
        this.serviceName = other.serviceName;
        this.fileds = new HashMap<>(other.fileds);
        this.jid = other.jid;
    }

    public IoTService(String serviceName){
        this.serviceName = serviceName;
        fileds = new HashMap<>();
    }
    /**
     * A null currenTime leaves timestamp at 0. A non-null delaytime makes toXML add timestamp and
     * delaytime attributes to the service element.
     */
    public IoTService(String serviceName,Long currenTime,String delaytime){
        this.serviceName = serviceName;
        if (currenTime != null) this.timestamp = currenTime;
        this.delaytime = delaytime;
        fileds = new HashMap<>();
    }
    public IoTService(String serviceName,String jid){
        this(serviceName);
        this.jid = jid;
    }

    public IoTService(String serviceName,String jid,XMPPConnection connection){
        this(serviceName);
        this.jid = jid;
        this.connection = connection;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * jid
     * @return
     */
    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * 版本
     * @return
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 连接
     * @return
     */
    public XMPPConnection getConnection() {
        return connection;
    }
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // Zero means "now". Otherwise the value is taken as milliseconds unless it is below a
        // hundredth of the current millisecond clock.
        if (timestamp == 0) {
            this.timestamp = System.currentTimeMillis();
        } else if (timestamp < System.currentTimeMillis() / 100) {
            this.timestamp = timestamp * 1000;
        } else {
            this.timestamp = timestamp;
        }
    }

    public void put(String key, Object value) {
        this.fileds.put(key, value);
    }

    /**
     *
     * @param key
     * @param value Integer
     */
    public void putInt(String key, int value) {
        this.fileds.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        this.fileds.put(key, value);
    }

    /**
     * 字符串
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
        this.fileds.put(key, value);
    }

    /**
     * long
     * @param key
     * @param value
     */
    public void putLong(String key, long value) {
        this.fileds.put(key, value);
    }

    public void putFloat(String key, float value) {
        this.fileds.put(key, value);
    }

    public void putDouble(String key, double value) {
        this.fileds.put(key, value);
    }

    /**
     * 参数
     * @param key
     * @param list
     */
    public void putList(String key, List<Bundle> list) {
        this.fileds.put(key, list);
    }

    public void putBytes(String key, byte[] value) {
        this.fileds.put(key, value);
    }

    /**
     * 移除
     * @param key
     */
    public void remove(String key) {
        this.fileds.remove(key);
    }

    /**
     * 获取参数
     * @param key
     * @return
     */
    public Object get(String key) {
        return this.fileds.get(key);
    }

    /**
     * 获取字符串数据
     * @param key
     * @return
     */
    public String getString(String key){
        // An absent key gives null. A key mapped to null gives the text "null", and numbers and
        // booleans are turned into their text form.
        if(fileds.containsKey(key)){
            return String.valueOf(fileds.get(key));
        }
        return null;
    }

    /**
     * 是否包含数据
     * @param key
     * @return
     */
    public boolean containsKey(String key) {
        return this.fileds.containsKey(key);
    }

    /**
     * 键对
     * @return
     */
    public Set<String> keySet() {
        return this.fileds.keySet();
    }

    /**
     * 获取int型数据
     * @param key
     * @return
     */
    public int getInt(String key) {
        // String values are parsed with Integer.valueOf, which throws NumberFormatException on
        // non-numeric text. Boolean values and absent keys give 0. Any other value is cast to
        // Integer, so a stored Long or Float throws ClassCastException.
        if (this.fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if(object instanceof String){
                return Integer.valueOf((String)object);
            }else{
                if(object instanceof Boolean){
                    return 0;
                }
            }
            return (Integer) this.fileds.get(key);
        } else {
            return 0;
        }
    }
    public long getLong(String key) {
        // Follows the same rules as getInt, except that a non-string value must be a Long for the
        // cast to succeed.
        if (this.fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if(object instanceof String){
                return Long.valueOf((String)object);
            }else{
                if(object instanceof Boolean){
                    return 0;
                }
            }
            return (Long) this.fileds.get(key);
        } else {
            return 0;
        }
    }
    public float getFloat(String key) {
        // Follows the same rules as getInt, with Float.valueOf for strings and a required Float
        // for other values.
        if (this.fileds.containsKey(key)) {
            Object object = fileds.get(key);
            if(object instanceof String){
                return Float.valueOf((String)object);
            }else{
                if(object instanceof Boolean){
                    return 0;
                }
            }
            return (Float) this.fileds.get(key);
        } else {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        // A String is true only if it equals "true" ignoring case. Booleans are returned as
        // stored, and anything else, including a missing key, gives false.
        if (this.fileds.containsKey(key)) {
            Object rec = this.fileds.get(key);
            if (rec instanceof String) {
                return Boolean.valueOf((String) rec);
            } else if (rec instanceof Boolean) {
                return (Boolean)rec;
            }
        }
        return false;
    }
    public byte[] getBytes(String key) {
        if (this.fileds.containsKey(key)) {
            Object obj = this.fileds.get(key);
            if (obj instanceof byte[]) {
                return (byte[]) obj;
            }
        }
        return null;
    }

    public Bundle getBundle(String key) {
        Bundle bundle = null;
        // Nothing in this class stores a Bundle through a put method except put itself, so this
        // only finds values added with put.
        Object obj = this.fileds.get(key);
        if (obj instanceof Bundle)
            bundle = (Bundle) obj;
        return bundle;
    }

    public List<Bundle> getList(String key) {
        Object object = this.fileds.get(key);
        // The cast is unchecked, so the list elements are not verified to be Bundles. A missing or
        // non-list value gives a fresh empty list, never null.
        if (object instanceof List)
            return (List<Bundle>)object;
        return new ArrayList<>();
    }

    public Map<String,Object> getFileds(){
        // Returns the live map, so changes made by callers show up in later toXML output.
        return fileds;
    }
    @Override
    public IoTService clone() {
        return new IoTService(this);
    }

    public void flush() {
        // Clears only the entries; the name, jid, timestamp and delaytime stay as they were.
        this.fileds.clear();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }
    //组装报文
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Writes the root as "service" with a name attribute. Each entry follows as an empty child
        // such as <int name="k" value="5"/>, and the element is closed at the end.
        xml.halfOpenElement("service");
        xml.optAttribute("name", serviceName);
        if (delaytime != null){
            xml.optAttribute("timestamp",Long.toString(System.currentTimeMillis()));
            xml.optAttribute("delaytime",delaytime);
        }
        xml.rightAngleBracket();
        // The children come out in HashMap iteration order, not the order the puts were made.
        Set<String> keys = fileds.keySet();
        for (String key : keys) {
            Object o = fileds.get(key);
            //设置属性
            if(o instanceof Long){
                // The tag names the stored Java type, so a receiver can rebuild the type. The
                // chain checks Long before Integer, though the two cannot overlap.
                xml.halfOpenElement("long");
            } else if (o instanceof Integer) {
                xml.halfOpenElement("int");
            } else if (o instanceof String) {
                xml.halfOpenElement("string");
            } else if (o instanceof Boolean) {
                xml.halfOpenElement("boolean");
            } else if (o instanceof Float) {
                xml.halfOpenElement("float");
            } else if (o instanceof Double) {
                xml.halfOpenElement("double");
            } else if (o instanceof byte[]) {
                xml.halfOpenElement("byte");
                // Bytes are carried as Base64 text in the value attribute.
                o = Base64.encodeToString((byte[])o);
            } else if (o instanceof Bundle) {
                Bundle b = (Bundle) o;
                // A Bundle has no name attribute; its own keys become the attributes of an item
                // element.
                xml.append(itemToXML(b));
                continue;
            } else if (o instanceof List) {
                // Each Bundle in a list becomes its own item element, and the list's key is not
                // written.
                List<Bundle> items = (List<Bundle>) o;
                for (Bundle b : items) {
                    xml.append(itemToXML(b));
                }
                continue;
            } else {
                // Values of any other type, and null values, are left out of the XML.
                continue;
            }
            xml.optAttribute("name", key);
            xml.optAttribute("value", String.valueOf(o));
            xml.closeEmptyElement();
        }
        xml.closeElement("service");
        return xml;
    }

    private String itemToXML(Bundle b) {
        // Each Bundle key becomes an attribute whose value is String.valueOf of the entry. Nested
        // types are flattened to text.
        XmlStringBuilder xml = new XmlStringBuilder();
        Set<String> keys = b.keySet();
        xml.halfOpenElement("item");
        for (String key : keys) {
            xml.attribute(key, String.valueOf(b.get(key)));
        }
        xml.closeEmptyElement();
        return xml.toString();
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    /**
     * xml转化为bean
     * @param parser
     * @param initialDepth
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static IoTService parseXML(XmlPullParser parser, final int initialDepth) throws XmlPullParserException, IOException {
        // Every start tag's name and text go into a new instance as a string entry. Parsing stops
        // at the end tag whose depth equals initialDepth, which is the extension element's own
        // close.
        IoTService service = new IoTService();
        while (true) {
            int eventType = parser.next();
            Log.e("标签","标签="+eventType);
            for(;eventType!=XmlPullParser.END_DOCUMENT;eventType = parser.next())
            { String propertyName =null;
                String propertyValue =null;
                switch(eventType)
                {
//获取节点名称
                    case XmlPullParser.START_TAG:
                        // nextText reads the text and moves the parser to this element's end tag.
                        // An element holding child elements makes it throw XmlPullParserException.
                        // A repeated tag name overwrites the earlier value.
                        propertyName = parser.getName();
//获取节点值
                        propertyValue = parser.nextText();
                        service.put(propertyName,propertyValue);
                        break;


                    // Inner end tags have greater depth and are passed over; only the outer close
                    // returns.
                    case XmlPullParser.END_TAG:
//如果遇到标签结束，判断结束节点深度，结束循环
                        if (parser.getDepth() == initialDepth) {
                            return service;
                        }
                        break;

                    default:

                        break;

                }

            }
            // Reached only when the document ends before the closing tag at initialDepth. This
            // also means the outer loop never runs a second time.
            throw new XmlPullParserException("Unexpected end of document");
        }

    }

    public static class ExtensionProvider extends ExtensionElementProvider<IoTService> {
        @Override
        public IoTService parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            Log.e("结束节点","结束节点="+initialDepth);
            Log.e("代解析","代解析="+parser.toString());
            // Smack calls parse for a registered element, and the work is delegated to parseXML at
            // the same depth.
            return parseXML(parser, initialDepth);
        }

    }
    public static IoTService values(InputStream is) {
        // Parses a whole stream into a new instance instead of one extension inside a stanza.
        // Parse or read errors are printed and the partly filled instance is returned.
        IoTService bean=new IoTService();
        try {

            //XmlPullParser的创建
            XmlPullParser xmlParser = Xml.newPullParser();

            //设置xmlParser的输入，即数据源
            xmlParser.setInput(is, "UTF-8");

            //循环读取数据，如果事件类型不是XmlPullParser.END_DOCUMENT，则循环读取数据
            for (int event = xmlParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
                //事件分类
                switch (event) {
                    //开始读取Xml文件
                    case XmlPullParser.START_DOCUMENT:
                        Log.i("开始解析","xml解析开始");

                        break;
                    //到达一个Tag标签
                    case XmlPullParser.START_TAG:
                        //当标签名称为iot时，获取该标签的属性
                        if (IoTService.ELEMENT_NAME.equalsIgnoreCase(xmlParser.getName())) {
                            // The iot element adds its namespace under the key "xmlns", plus one
                            // entry per attribute. An attribute named xmlns or named like an
                            // earlier key replaces that entry.
                            String xmlns=xmlParser.getNamespace();
                            bean.put("xmlns",xmlns);
                            int len=xmlParser.getAttributeCount();
                            for(int i=0;i<len;i++){
                                bean.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
                            }
                        }
                        //当标签名称不为iot和presence时，获取该标签下的文本
                        else if (!("presence".equalsIgnoreCase(xmlParser.getName()))) {
                            // Every other element except presence is stored as its tag name mapped
                            // to its text. Nested elements reach nextText as well, so they follow
                            // its text-only rule.
                            String key=xmlParser.getName();
                            String val=xmlParser.nextText();
                            bean.put(key,val);
                            int len=xmlParser.getAttributeCount();
                            for(int i=0;i<len;i++){
                                bean.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
                            }
                        }
                        break;
                    //到达一个Tag标签的结束位置
                    case XmlPullParser.END_TAG:
                        if ("iot".equalsIgnoreCase(xmlParser.getName())) {
                        }
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            // Errors are only printed and not rethrown, so callers cannot tell a failed parse from
            // a short document except by the entries present.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bean;
    }
}
