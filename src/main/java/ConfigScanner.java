/*
 * Splits a small XML-like configuration file into tokens for ConfigParser. It reads one character
 * at a time and keeps one character of lookahead in currentChar. A state value records where it is
 * inside a tag, so each nextToken call skips the whitespace that state allows, then lets next()
 * read one opening tag name, closing tag name, attribute name, attribute value or text run into
 * buffer. tokenValue returns that text. Tag names may hold only ASCII letters and underscores, and
 * processing instructions and comments between tags are dropped.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Stack;

public class ConfigScanner
{
    BufferedReader in = null;
    /**
     * Null until the first nextToken, so tokenValue called before then throws
     * NullPointerException.
     */
    StringBuffer buffer = null;
    /**
     * Lookahead character that has already been read; the reader is always one character past it.
     */
    char currentChar;
    /**
     * Starts in the state between tags, where text, a new tag or end of input may come.
     */
    int currentState = STARTTAG_HANDLED;
    Stack brackets = new Stack();

    //token kinds returned by nextToken; 4 is never returned
    final static int OPENINGTAG = 0;
    final static int CLOSINGTAG = 1;
    final static int ATTRIBUTENAME = 2;
    final static int ATTRIBUTEVALUE = 3;
    final static int TEXT = 5;
    final static int STARTTAG_NOATTR_HANDLED = 6; //self-closing tag

    //states before getting a return
    final static int STARTTAG_HANDLED = 10;
    final static int ATTRIBUTE_NAME_HANDLED = 11;
    final static int ATTRIBUTE_EQUAL_HANDLED = 12;
    final static int ATTRIBUTE_VALUE_HANDLED = 13;
    final static int ENDTAG_HANDLED = 14;

    /**
     * A token kind that stands for end of input, not a character.
     */
    final static int EOF = -1;
    //in.read() returning -1, seen as a char
    final static char EOF_CHAR = '\uffff';

    public ConfigScanner (String fileName) throws Exception
    {
       in = new BufferedReader(new FileReader(fileName));
       // Primes the lookahead before the skip loop tests it.
       currentChar = nextChar();
    // skip to the first tag
        while ((currentChar != '<') && (currentChar != EOF_CHAR))
            skip();
    }

    private void accept() throws Exception {
        buffer.append(currentChar);
        currentChar = nextChar();
    }

    private void skip() throws Exception {
        currentChar = nextChar();
    }

    private char inspectNextChar() throws Exception {
        // Peeks at the character after currentChar: mark with a limit of one character, read it,
        // then reset so the next nextChar returns it again.
        in.mark(1);
        char ahead = nextChar();

        in.reset();
        return ahead;
    }

    private char nextChar() throws Exception {
        return (char)in.read();
    }

    private void skipSpaces() throws Exception {

           // Between tags, whitespace and whole <?...> or <!...> constructs are skipped. Such a
           // construct ends at its first '>', and the skip after the inner loop steps past that
           // '>'.
           if (currentState == STARTTAG_HANDLED)
        {
             while (true)
             {
                 switch (currentChar)
                 {
                     case EOF_CHAR:
                          return;
                     case '<':
                          //handling <?tag ..>, <!-- ..>
                          char ahead = inspectNextChar();
                          // For "<!-- note -->" the lookahead is '!', so everything through the
                          // first '>' is dropped and the loop goes on; for "<Name" it returns with
                          // currentChar still '<'.
                          if (ahead == '?' || ahead == '!') {
                              while (currentChar != '>' && currentChar != EOF_CHAR)
                                     skip();
                              skip();
                          }
                          else
                             return;
                          break;
                     case ' ':
                     case '\r':
                     case '\n':
                     case '\t':
                          skip();
                          break;
                     default:
                          return;
                 }
             }
        } else if (currentState == ATTRIBUTE_VALUE_HANDLED ||
                   currentState == ENDTAG_HANDLED)
        {
             // After a tag name or a closing tag name only plain whitespace is skipped. In the
             // attribute-name and '=' states nothing is skipped, so spacing there becomes part of
             // the token or is rejected.
             while (true)
             {
                 switch (currentChar)
                 {
                     case ' ':
                     case '\r':
                     case '\n':
                     case '\t':
                          skip();
                          break;
                     default:
                          return;
                 }
             }
        }
    }

    private int next() throws Exception {

        switch (currentState)
        {
            case STARTTAG_HANDLED:
                 switch (currentChar) {
                     case '<': //starting tag
                          skip();
                          if (currentChar == '/')
                          {
                              //closing tag
                              skip();
                              currentState = ENDTAG_HANDLED;
                              // The closing tag name takes letters and underscores only; a digit
                              // stops the name and then fails the '>' check below. For example,
                              // "</URL >" returns CLOSINGTAG with "URL".
                              while ( (currentChar >= 'a' && currentChar <= 'z') ||
                                      (currentChar >= 'A' && currentChar <= 'Z') ||
                                      (currentChar == '_') )
                                      accept();
                              skipSpaces();
                              if (currentChar == '>')
                              {
                                 skip();
                                 currentState = STARTTAG_HANDLED;
                              }
                              else
                                 Config.error("Unknown character in closing tag");

                              return CLOSINGTAG;
                          }
                          //opening tag
                          if ( (currentChar >= 'a' && currentChar <= 'z') ||
                               (currentChar >= 'A' && currentChar <= 'Z') ||
                               (currentChar == '_') )
                          {
                                // Set before the name is read so that the skipSpaces call after
                                // the name skips whitespace between the tag name and whatever
                                // follows it.
                                currentState = ATTRIBUTE_VALUE_HANDLED;
                                do
                                {
                                   accept();
                                } while ( (currentChar >= 'a' && currentChar <= 'z') ||
                                          (currentChar >= 'A' && currentChar <= 'Z') ||
                                          (currentChar == '_') );

                                //after the tag name: '>' ends the tag, '/>' closes it at once,
                                //a name starts an attribute
                                skipSpaces();
                                if (currentChar == '>')
                                {
                                      skip();
                                      currentState = STARTTAG_HANDLED;
                                }
                                else if (currentChar == '/')
                                {
                                     skip();
                                     if (currentChar == '>')
                                      {
                                           skip();
                                           currentState = STARTTAG_HANDLED;
                                           // A self-closing tag reports only its name: "<Name/>"
                                           // gives this token with the text "Name".
                                           return STARTTAG_NOATTR_HANDLED;
                                      }
                                      else
                                           Config.error("Unknow character in starting tag");
                                }
                                else if ((currentChar >= 'a' && currentChar <= 'z') ||
                                         (currentChar >= 'A' && currentChar <= 'Z') ||
                                         (currentChar == '_') ||
                                         (currentChar >= '0' && currentChar <= '9'))
                                {
                                    // An attribute name may start with a digit, though a tag name
                                    // may not; the name itself is read on the next call.
                                    currentState = ATTRIBUTE_NAME_HANDLED;
                                }
                                else
                                {
                                    Config.error("Unknow character in starting tag");
                                }
                                // Returned with the tag name in buffer: "<Property ID=" gives
                                // OPENINGTAG with "Property" and leaves the state expecting an
                                // attribute name.
                                return OPENINGTAG;
                          }
                          else
                          {
                              Config.error("Unknown tag after <");
                              break;
                          }
                    // End of input is recognized only here, between tags; end of input inside a
                    // tag ends in a Config.error on this call or the next.
                    case EOF_CHAR:
                          return EOF;
                    default: //here is TEXT
                         // Text runs up to the next '<' or end of input. Leading whitespace was
                         // already skipped but trailing whitespace is kept, so "<URL>  abc </URL>"
                         // gives the text "abc ".
                         do
                         {
                            accept();
                         } while (currentChar != '<' && currentChar != EOF_CHAR);
                         return TEXT;
                }

           case ATTRIBUTE_EQUAL_HANDLED:
                //here should be ="something"
                if (currentChar == '=')
                {
                    skip();
                    // The value must open with a double quote placed right after '='. It may hold
                    // any character except a double quote, and an unclosed quote takes everything
                    // up to end of input.
                    if (currentChar == '"')
                    {
                       skip();
                       while (currentChar != '"' && currentChar != EOF_CHAR)
                             accept();
                       if (currentChar == '"')
                           skip();
                    }
                    else
                    {
                        //should be '"'
                        Config.error("\" is excepted for attribute value");
                        return ATTRIBUTEVALUE;
                    }
                }
                else
                {
                     Config.error("= is excepted after attribute name");
                     return ATTRIBUTEVALUE;
                }
                // After a value only a single space, '>' or both are accepted. Any other char, a
                // tab or '/' included, keeps the state expecting '=' and the next call throws.
                if (currentChar == ' ')
                {
                     currentState = ATTRIBUTE_NAME_HANDLED;
                     skip();
                }
                if (currentChar == '>')
                {
                     currentState = STARTTAG_HANDLED;
                     skip();
                }
                return ATTRIBUTEVALUE;

           case ATTRIBUTE_NAME_HANDLED:
                //the attribute name runs up to '=' or '>'
                while ( (currentChar != '=') && (currentChar != EOF_CHAR) && (currentChar != '>'))
                       accept();
                // The next call must then find '=' right at currentChar.
                currentState = ATTRIBUTE_EQUAL_HANDLED;
                return ATTRIBUTENAME;

           default:
                return 0;
        }
    }

    public int  nextToken() throws Exception
    {
       // A new buffer for each call keeps each token's text separate.
       buffer = new StringBuffer("");
       skipSpaces();
       return next();
    }

    public String tokenValue()
    {
       return buffer.toString();
    }
}
