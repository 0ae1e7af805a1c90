/*
 * A mutable tree of named elements, each with one text string, a Hashtable of string attributes
 * and an ordered Vector of children; getElementsByTagName walks it depth-first in pre-order,
 * adding this node and each matching descendant to one shared Vector.
 */
import java.util.Hashtable;
import java.util.Vector;

public class Node
{
	String name,text;
	Hashtable attrs;	
	Vector children;
	public Node(String name)
	{
		this.text = "";
		this.name = name;
		attrs = new Hashtable();
		children = new Vector();
	}
	public void addAttribute(String name, String value){ attrs.put(name,value); }
	public void addChild(Node child){ children.add(child); }
	/**
	 * Replaces any earlier text rather than appending, so only the last call's value is kept.
	 */
	public void addText(String text){ this.text = text; }
	public String getAttributeValue(String attrName){ return (String)attrs.get(attrName); }
	public Vector getElementsByTagName(String tagName)
	{
		return getElementByTagName(tagName , new Vector());
	}
	public Vector getChildNodes(){ return children; }
	public String getNodeName(){ return name; }
	public String getNodeText(){ return text; }
	private Vector getElementByTagName(String tagName, Vector list)
	{
		if(name.equals(tagName)){ list.add(this); }
		for(int i =0; i < children.size() ;i++)
		{
			list = ((Node)children.elementAt(i)).getElementByTagName(tagName,list);
		}
		return list;
	}
	public String toString()
	{
		String str;
		str = "name"+"\t"+name;
		str+= "	"+"text"+"\t"+text;
		str+= attrs.toString()+"\n";
		return str;
	}
}
