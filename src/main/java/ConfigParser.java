/*
 * Builds a node tree from ConfigScanner's token stream. A stack holds the elements that are still
 * open: an opening tag is attached to the top element and pushed, a self-closing tag is attached
 * but not pushed, and a closing tag pops. Attribute and text tokens go to the top element. The
 * JDBCINI element becomes the root that getRoot returns after parse.
 */
import java.util.Stack;

public class ConfigParser
{

   ConfigScanner scanner = null;
   Node root = null;


   public void parse(String fileName) throws Exception
   {
        // stack of the currently open nodes
    Stack s = new Stack();

        scanner = new ConfigScanner(fileName);
        int type;
        String str;
        Node node = null;
        Node top = null;

        while (true)
        {
            type = scanner.nextToken();
            str = scanner.tokenValue();
            if (type == ConfigScanner.EOF)
                break;

            switch(type)
            {
                case ConfigScanner.CLOSINGTAG:
                    // The closing tag's name is not compared with the open element; the top of the
                    // stack is simply popped.
                    s.pop();
                    break;
                case ConfigScanner.OPENINGTAG:
                    node = new Node(str);
                    if (str.equals("JDBCINI"))
                    {
                        root = node;
                        // the root tag goes on the stack first
                        s.push(node);
                    }
                    else
                    {
                        // An element that opens before JDBCINI has no parent, and peek on the
                        // empty stack then throws EmptyStackException.
                        top = (Node)s.peek();
                        top.addChild(node);
                        s.push(node);
                    }
                    break;
                case ConfigScanner.STARTTAG_NOATTR_HANDLED: // self-closing tag
                    node = new Node(str);
                    top = (Node)s.peek();
                    top.addChild(node);
                    node = null;
                    break;
                case ConfigScanner.ATTRIBUTENAME:
                    top = (Node)s.peek();
                    // The value token is read right here, so the main loop never sees
                    // ATTRIBUTEVALUE on its own; if it did, the default branch would report an
                    // unknown tag.
                    int nextType = scanner.nextToken();
                    String nextStr  = scanner.tokenValue();
                    if (nextType != ConfigScanner.ATTRIBUTEVALUE)
                       Config.error("Attribute value is expected after attribute name");
                    else
                       top.addAttribute(str, nextStr);
                    break;
                case ConfigScanner.TEXT:
                    top = (Node)s.peek();
                    top.addText(str);
                    break;
                default:
                    Config.error("Unknown tag");
           }
        }
        // Reached only after the EOF token, at which point the scanner's reader is closed.
        scanner.in.close();
   }

   public Node getRoot()
   {
     return root;
   }
}
