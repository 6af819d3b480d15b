package gbase;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GString holds a mutable String in cs. Methods ending in "Ret" return a new GString and leave
 * this one as it is; the others replace cs in place.
 */
public class GString  extends InfoRetClass
{

    private final String ClassName = "GString";
    private String cs;


    public GString(String ClassName,String method,String err,boolean bug)
    {
        this.ReturnInit(ClassName,method,err,bug);
    }

    public GString(String ClassName,String method,String err,InfoRetInterface otherError)
    {
        this.ReturnInit(ClassName,method,err,otherError);
    }

    public GString(String ClassName,String method,MAC otherError,String path)
    {
        this.ReturnInit(ClassName, method, otherError, path);
    }


    public GString(String ClassName,String method,InfoRetInterface otherError)
    {
        this.ReturnInit(ClassName, method, otherError);
    }


    public void CDispose()
    {}


    public GString(GString gs)
    {
        ReturnInit();
        // Only the reference is copied. String is immutable and every method replaces cs, so a
        // later change to either object never shows in the other.
        this.cs = gs.cs;
    }

    public GString()
    {
        ReturnInit();
    }

    public GString(boolean fs)
    {
        ReturnInit();
        // Stores "true" or "false" so that toBool reads the same value back.
        if (fs){
            this.cs = "true";
        } else {
           this.cs = "false";
        }
    }

    public GString(String fs)
    {
        ReturnInit();
        this.cs = fs;
    }

    public GString(XML fs)
    {
        ReturnInit();
        this.cs = fs.toString();
    }


    public GString(StringBuilder fs)
    {
        ReturnInit();
        this.cs = fs.toString();
    }


    public GString(InfoRetString fs)
    {
        ReturnInit();
        this.cs = fs.retVar;
    }

    /**
     * Parses a string by using a short set of commands in select.
     * - "between": takes the text between from and to; e.g. from=[A] to=[B] on '.....[A]Data_to_Be_Fetched[B]....'.
     *   By default from and to are excluded; if "inclusive" is added to select they are kept.
     * - "fromline": from is a number of lines to skip; the rest of the string is kept.
     * - "trim": trims the result.
     * @param stringToParse the string in which the parsing will be done
     * @param select the commands
     * @param from
     * @param to 
     */
    public GString(GString stringToParse,String select,String from,String to)
    {
        ReturnInit();
        this.initParse(stringToParse.toString(), select, from, to);
    }

    /**
     * Parses a string by using a short set of commands in select.
     * - "between": takes the text between from and to; e.g. from=[A] to=[B] on '.....[A]Data_to_Be_Fetched[B]....'.
     *   By default from and to are excluded; if "inclusive" is added to select they are kept.
     * - "fromline": from is a number of lines to skip; the rest of the string is kept.
     * - "trim": trims the result.
     * @param stringToParse the string in which the parsing will be done
     * @param select the commands
     * @param from
     * @param to 
     */
    public GString(String stringToParse,String select,String from,String to)
    {
        ReturnInit();
        this.initParse(stringToParse, select, from, to);
    }

    public GString(InfoRetString stringToBeParsed,String select,String from,String to) {
       ReturnInit();
       this.initParse(stringToBeParsed.retVar, select, from, to);
    }

    
    public void initRandom(int size)
    {
        this.cs = Random("qwertyuiopasdfghjklzxcvbnm1234567890",size);
    }
    
    
    public void initRandomHexadecimal(int size)
    {
        this.cs = Random("abcdef1234567890",size);
    }
    
    /**
     * Parses stringToBeParsed with the commands in select (between, inclusive, fromline, trim).
     * @param stringToBeParsed
     * @param select 
     * @param from
     * @param to
     */
    public void initParse(String stringToBeParsed,String select,String from,String to)
    {
        // Keywords are found as substrings of select, so they can be combined, e.g. "between
        // trim". They run in the fixed order between, fromline, trim.
        boolean validcommand = false;
        this.cs = stringToBeParsed;
        if (select.indexOf("between") != -1)
        {
            validcommand = true;
            // to is searched after from. On "[A]x[B]" with from="[A]" and to="[B]", start=0 and
            // end=4; exclusive mode moves start to 3 and gives "x".
            int start = stringToBeParsed.indexOf(from);
            int end = stringToBeParsed.indexOf(to, start + from.length());
            if (start == -1 || end == -1) {
                // If either marker is missing, the error is recorded and the whole input becomes
                // cs.
                this.ReturnInit(ClassName, "initParse","Not found from=["+from+"] or to=["+to+"]",true);
                this.cs = stringToBeParsed;
            } else {
            
                // Inclusive mode moves end past to, so the example gives substring(0,7) =
                // "[A]x[B]". Exclusive mode moves start past from instead.
                if (select.indexOf("inclusive") != -1)
                {
                    // start stays where it is
                    end += to.length();
                }
                else
                {
                    start += from.length();
                }
                // start <= end here, as to lies after from; adjacent markers give "".
                if (start <= end) {
                    this.cs = stringToBeParsed.substring(start,end);
                }
            }
        }
        
        if (select.indexOf("fromline") != -1)
        {
            validcommand = true;

            // fromline splits stringToBeParsed, not the result of between. With both keywords, the
            // fromline result replaces the between result.
            ArrayString lines = new ArrayString(stringToBeParsed,"\n");
            // A from that holds no digit parses to 0, so no line is skipped.
            int skipLines = new GString(from).ParseIntFlexible();
            // The loop stops early once every line has been removed, so a from larger than the
            // line count does not fail.
            for (int i=0; i < skipLines && !lines.IsEmpty(); i++)
            {
                lines.Kill(0);
            }
            this.cs = lines.toString("\n");
        }
        
        // trim works on cs as the earlier commands left it, so it must stay last; alone it trims
        // the input.
        if (select.indexOf("trim") != -1)
        {
            validcommand = true;
            this.cs = cs.trim();
        }
        
        // No keyword matched: the input is kept and an error is recorded.
        if (!validcommand)
        {
            ReturnInit("GString","initParse", "unknow select command ["+select+"]", true);
            this.cs = stringToBeParsed;
        }
    }
    
    
    

    /**
     * This method allows to remove multiple spaces transforming them to only one.
     */
    public void ReplaceMultipleSpaceWithOne()
    {
        // Each replaceAll pass only halves a run of spaces ("    " becomes "  ", then " "). The
        // loop repeats until no double space is left.
        while(this.cs.indexOf("  ") != -1)
        {
            this.cs = this.cs.replaceAll("  ", " ");
        }
    }

   

    // position of the (skip+1)-th occurrence of c in s, searching from start; -1 if not found
    public int IndexOf(String s,String c,int start,int skip)
    {
        int totS = s.length();
        int totC = c.length();
        int j = 0;

        // s must be at least as long as c. IndexOf("a#b#c","#",0,1) skips the first '#' and
        // returns 3.
        if (totS > 0 && totC > 0 && totS >= totC)
        {

            for (int i=start; i < totS; i++)
            {
                if (s.charAt(i) == c.charAt(j))
                {
                    j++;
                }
                else
                {
                    // the match that failed may restart at the next character after its start
                    i -= j;
                    j = 0;
                }

                if (j == totC)
                {
                    skip--;
                    j = 0;
                }

                

                if (skip == -1)
                {
                    // i is the last matched character, so i - totC + 1 is where the match begins.
                    return i - totC + 1;
                }
            }
        }

        return -1;
    }

    /**
     *To explain why we need some  examples
     * "AAA#BBB#CCC" Split2 => (String[0]="AAA",String[1]="BBB#CCC")
     * "AAA#BBB##CCC" the same
     *
     * @param separator
     * @return
     */
    public String[] SplitN(char separator,int n)
    {
        ArrayString ret = new ArrayString();
        int lastSeparator = 0;

        // n is the number of parts. The loop cuts n-1 parts and the rest of the string becomes the
        // last one. "AAA#BBB#CCC" with n=2 gives "AAA" and "BBB#CCC"; n <= 1 returns the whole
        // string.
        n--;

        for (int i=0; ret.Size() < n && i < cs.length(); i++)
        {
            if (this.cs.charAt(i) == separator )
            {
                ret.Add(this.cs.substring(lastSeparator,i));
                lastSeparator = i+1;
            }
        }

        ret.Add(this.cs.substring(lastSeparator));

        return ret.toArray();
    }

    public String[] Split(char separator)
    {
        // The separator is quoted, as String.split takes a regular expression; trailing empty
        // parts are dropped.
        return this.cs.split(Pattern.quote(""+separator));
    }

    /**
     * Conta il numero di volte che una stringa compare all'interno di un'altra
     * @param occurrence
     * @return
     */
    public int Count(String occurrence)
    {
        int ret = 0;
        int index = 0;
        boolean loop = false;

        do
        {
            index = this.cs.indexOf(occurrence, index);
            if (index != -1)
            {
                ret++;
                // The search resumes after each match, so matches never overlap: "aaaa" holds "aa"
                // twice.
                index+=occurrence.length();
                loop = true;
            }
            else
            {
                loop = false;
            }
        }
        while (loop);

        return ret;
    }


    public String ToString()
    {
        return this.cs;
    }

    @Override
    public String toString()
    {
        return this.cs;
    }

    


    /**
     * An index outside 0..length-1 leaves the string unchanged.
     */
    public void Set(int index,char c) 
    {
        StringBuilder ret = new StringBuilder();
        for (int i=0; i < this.cs.length(); i++)
        {
            if (i != index)
            {
                ret.append(this.cs.charAt(i));
            }
            else
            {
                ret.append(c);
            }
        }
        this.cs = ret.toString();
    }

    public char Get(int i)
    {
        return this.cs.charAt(i);
    }

    public void Kill(int index,char c)
    {
        // Removes the character at index. An index outside the string leaves it unchanged.
        StringBuilder ret = new StringBuilder();
        for (int i=0; i < this.cs.length(); i++)
        {
            if (i != index)
            {
                ret.append(this.cs.charAt(i));
            }
        }
        this.cs = ret.toString();
    }


    public char CharAt(int i)
    {
        return this.cs.charAt(i);
    }

    public int CompareTo(String other)
    {
        return this.cs.compareTo(other);
    }

    

    public int compareToIgnoreCase(String other)
    {
        return this.cs.compareToIgnoreCase(other);
    }


    public boolean Contain(String s)
    {
        return this.cs.contains(s);
    }


    public boolean EndWith(String s)
    {
        return this.cs.endsWith(s);
    }

    
    public boolean StartWith(String s)
    {
        return this.cs.startsWith(s);
    }

    

    public int IndexOf(String s)
    {
        return this.cs.indexOf(s);
    }


    public int IndexOf(char c)
    {
        return this.cs.indexOf(c);
    }


    public int LastIndexOf(String s)
    {
        return this.cs.lastIndexOf(s);
    }


    public void ReplaceAll(char search,char repalce)
    {
        this.cs = this.cs.replace(search, repalce);
    }


    public void ReplaceAll(String search,String repalce)
    {
        // String.replaceAll treats search as a regular expression, and '$' and '\' in the
        // replacement are special.
        this.cs = this.cs.replaceAll(search, repalce);
    }


    public void ReplaceFirst(char search,char replace)
    {
        // Both chars are quoted, as replaceFirst takes a regular expression and a replacement.
        this.cs = this.cs.replaceFirst(Pattern.quote(""+search), Matcher.quoteReplacement(""+replace));
    }


    /**
     * Replaces the text from the first a up to and including the first b after it with replace.
     * replace = the replacement
     * a = start of the replaced part (replaced too)
     * b = end of the replaced part (replaced too)
     */
    public void ReplaceFromTo(String replace,String a,String b)
    {
        // "x<a>y</a>z" with a="<a>", b="</a>" and replace="-" becomes "x-z". Nothing changes if
        // either marker is missing.
        int posA = this.cs.indexOf(a);
        int posB = this.cs.indexOf(b, posA + a.length());
        if (posA != -1 && posB != -1)
        {
            this.cs = this.cs.substring(0,posA) + replace+ this.cs.substring(posB+b.length());
        }

    }

    public GString ReplaceLastRet(char search,char replace)
    {
        int found=-1;
        // Scanning from the end, the found == -1 condition stops at the last occurrence of search.
        for (int i=cs.length()-1; found == -1 && i >= 0; i--)
        {
            if (cs.charAt(i) == search)
            {
                found = i;
            }
        }

        if (found != -1)
        {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i < cs.length(); i++)
            {
                if (found == i)
                {
                    sb.append(replace);
                }
                else
                {
                    sb.append(this.cs.charAt(i));
                }
            }

            return new GString(sb.toString());
        }
        else
        {
            return new GString(this);
        }
    }


    public GString TrimRet()
    {
        return new GString(cs.trim());
    }


        
    public GString SubstringRet(int  startFrom)
    {
        return new GString(this.cs.substring(startFrom));
    }

    
    public GString SubstringRet(int  startFrom,int len)
    {
        // The second argument goes to String.substring as the exclusive end index.
        return new GString(this.cs.substring(startFrom,len));
    }

     public GString ToLowerCaseRet()
     {
        return new GString(this.cs.toLowerCase());
     }

     public GString ToUpperCaseRet()
     {
        return new GString(this.cs.toUpperCase());
     }
     
    
     public void Substring(int  startFrom)
     {
        this.cs = this.cs.substring(startFrom);
     }

    
     public void Substring(int  startFrom,int len)
     {
        // The second argument goes to String.substring as the exclusive end index.
        this.cs = this.cs.substring(startFrom,len);
     }

     public void ToLowerCase()
     {
        this.cs = this.cs.toLowerCase();
     }

     public void ToUpperCase()
     {
        this.cs = this.cs.toUpperCase();
     }

    public void initGenerateUUID()
    {
        this.cs = GenerateUUID(1);
    }
    
    public void initToBinary(int n,int len) 
    {
        this.cs = ToBinaryString(n,len);
    }


    public void UUID(int times)
    {
        // Builds groups of 8-4-4-4-12 lowercase letters and digits. With times > 1 the blocks are
        // joined by '-'; times 0 gives "".
        StringBuilder sb = new StringBuilder();
        String seme="abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i=0; i < times; i++) {
            if (i != 0) sb.append('-');
            sb.append(Random(seme, 8));
            sb.append('-');
            sb.append(Random(seme, 4));
            sb.append('-');
            sb.append(Random(seme, 4));
            sb.append('-');
            sb.append(Random(seme, 4));
            sb.append('-');
            sb.append(Random(seme, 12));
        }
        // Random overwrites cs with each group it makes, so this assignment is what leaves the
        // full result in cs.
        this.cs = sb.toString();
    }

    public String GenerateUUID(int times)
    {
        StringBuilder sb = new StringBuilder();
        String seme="abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i=0; i < times; i++) {
            if (i != 0) sb.append('-');
            sb.append(Random(seme, 8));
            sb.append('-');
            sb.append(Random(seme, 4));
            sb.append('-');
            sb.append(Random(seme, 4));
            sb.append('-');
            sb.append(Random(seme, 4));
            sb.append('-');
            sb.append(Random(seme, 12));
        }
        // Random overwrites cs with each group it makes, so this assignment is what leaves the
        // full result in cs.
        this.cs = sb.toString();
        return sb.toString();
    }

    public String Random(int len)
    {
        return Random("abcdefghijklmnopqrstuvwxyz0123456789",len);
    }

    public String Random(String seme,int len)
    {
        // Every call assigns cs as well as returning the text. An empty seme with len > 0 makes
        // nextInt(0) throw IllegalArgumentException.
        final char[] chars = seme.toCharArray();
        final StringBuilder sb = new StringBuilder();
        final Random random = new Random();
        for (int i=0; i < len; i++)
        {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        this.cs = sb.toString();
        return sb.toString();
    }


    public boolean isOnlyNumbers()
    {
        // Null or empty gives false. Only ASCII digits pass, so "-5" and "1.0" are false.
        if (this.cs == null || this.cs.isEmpty()) return false;
        int len = this.cs.length();
        for (int i=0; i < len; i++) {
            if (this.cs.charAt(i) < '0' || this.cs.charAt(i) > '9') return false;
        }
        return true;
    }

    public boolean isOnlyLetters()
    {
        if (this.cs == null || this.cs.isEmpty()) return false;
        int len = this.cs.length();
        for (int i=0; i < len; i++) {
            // Only lowercase ASCII letters pass; "Abc" is false.
            if (this.cs.charAt(i) < 'a' || this.cs.charAt(i) > 'z') return false;
        }
        return true;
    }

    public boolean isInt()
    {
        // The digit check rejects signs. parseInt then rejects values beyond int range, such as
        // "3000000000".
        if (isOnlyNumbers())
        {
            try
            {
                Integer.parseInt( this.cs );
                return true;
            }
            catch( Exception e )
            {
                return false;
            }
        }
        return false;
    }

    public int ParseIntFlexible()
    {
        // first scan for a . or ,
        // if it exists the number is truncated there
        String tmp = "";
        boolean stopper = false;
        boolean isNegative = false;
        // Digits are gathered up to the first '.' or ','. A '-' seen before any digit makes the
        // result negative. "-12.7" gives -12, "1,234" gives 1 and "a1b2" gives 12.
        for (int i=0; !stopper && i < cs.length(); i++)
        {
            if (cs.charAt(i) == '-' && tmp.isEmpty())
            {
                isNegative = true;
            }

            if (cs.charAt(i) == '.' || cs.charAt(i) == ',')
            {
                stopper = true;
            }
            if (cs.charAt(i) >= '0' && cs.charAt(i) <= '9')
            {
                tmp = tmp + cs.charAt(i);
            }
        }
        // now parse integer value

        if (isNegative)
        {
            tmp = "-" + tmp;
        }
            
        // No digits or a value beyond int range gives 0.
        try
        {
            return Integer.parseInt(tmp);
        }
        catch( Exception e )
        {
            return 0;
        }

    }
            

    public int ParseInt()
    {
        // Signs and other non-digits give 0, as does overflow.
        if (isOnlyNumbers())
        {
            try
            {
                return Integer.parseInt( this.cs );
            }
            catch( Exception e )
            {
                return 0;
            }
        }
        return 0;
    } 

    public long ParseLong()
    {
        if (isOnlyNumbers())
        {
            try
            {
                return Long.parseLong( this.cs );
            }
            catch( Exception e )
            {
                System.out.println(e.getMessage());
                return 0l;
            }
        }
        return 0;
    } 

    public float ParseFloat()
    {
        try
        {
            // A comma is taken as the decimal point, so "3,5" gives 3.5. "1.000,5" becomes
            // "1.000.5", fails and gives 0.
            return Float.parseFloat(this.cs.replace(',', '.'));
        }
        catch( Exception e )
        {
            System.out.println(e.getMessage());
            return 0f;
        }
        
    }

    public double ParseDouble()
    {
        try
        {
            return Double.parseDouble(this.cs.replace(',', '.'));
        }
        catch( Exception e )
        {
            System.out.println(e.getMessage());
            return 0d;
        }
    }


    private String ToBinaryString(int n,int len)
    {
        // Pads with zeros on the left up to len and never cuts longer values. (5,8) gives
        // "00000101", and a negative n gives all 32 bits.
        String tmp = Integer.toBinaryString(n);
        StringBuilder sb = new StringBuilder();
        for (int j=tmp.length(); j < len; j++)
        {
            sb.append("0");
        }
        sb.append(tmp);
        return sb.toString();
    }


    public boolean[] ToBinary(int n,int len)
    {
        // Right-aligned with unused leading cells false: (5,4) gives false,true,false,true. A
        // negative n needs 32 cells, otherwise it throws.
        boolean[] ret = new boolean[len];
        String tmp = Integer.toBinaryString(n);
        if (tmp.length() > len)
        {
            throw new UnsupportedOperationException("Unable to store ["+tmp+"] in a boolean[size="+len+"]");
        }
        else
        {
            // allineo a dx

            int i=len-1;
            for (int j=tmp.length()-1; j >= 0; j--)
            {
                ret[i--] = tmp.charAt(j)=='1';
            }
        }

        return ret;
    }

    public InfoRetInt ToInt() {
        try
        {
            int ret = Integer.parseInt(this.cs);

            return new InfoRetInt(ret);
        }
        catch (Exception e)
        {
            return new InfoRetInt(ClassName,"ToInt","Unable to translate to integer ["+this.cs+"] ["+e.getMessage()+"]",false);
        }
    }

    

    public boolean isMin(GString s)
    {
        int i;
        int maxLen;

        if (this.cs.length() < s.cs.length())
        {
            maxLen = this.cs.length();

        }
        else
        {
            maxLen = s.cs.length();
        }

        // Only the shorter length is compared. The first differing character decides, by char
        // code.
        for (i=0; i < maxLen; i++)
        {
            if (this.cs.charAt(i) != s.charAt(i))
            {
                if (this.cs.charAt(i) < s.charAt(i))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        return this.cs.length() < s.cs.length();
    }

    public boolean isMinAndEqual(GString s)
    {
        int i;
        int maxLen;

        if (this.cs.length() < s.cs.length())
        {
            maxLen = this.cs.length();

        }
        else
        {
            maxLen = s.cs.length();
        }

        for (i=0; i < maxLen; i++)
        {
            if (this.cs.charAt(i) < s.charAt(i))
            {
                return true;
            }
            else if (this.cs.charAt(i) > s.charAt(i))
            {
                return false;
            }
        }

        return this.cs.length() <= s.cs.length();
    }

    private char charAt(int i)
    {
        return this.cs.charAt(i);
    }

  

    public boolean Equal(GString indentifier)
    {
        // Exact, case-sensitive comparison.
        return indentifier.toString().compareTo(this.cs) == 0;
    }


    public void AppendFirst(String append)
    {
        this.cs = append + this.cs;
    }

    public void Append(String append)
    {
        this.cs += append;
    }

    public int Size()
    {
       return this.cs.length();
    }

    public boolean IsEmpty()
    {
        return this.cs.isEmpty();
    }

   
    public boolean ExistOnly(String chars)
    {
        // An empty string returns true for any chars.
        for  (int i=0; i < this.cs.length(); i++)
        {
            boolean found = false;

            for (int j=0; j < chars.length(); j++)
            {
                if (this.cs.charAt(i) == chars.charAt(j))
                {
                    found = true;
                }
            }

            if (!found)
            {
                return false;
            }
        }

        return true;
    }



    public boolean isEqual(GString b)
    {
        return this.cs.compareTo(b.toString()) == 0;
    }

    /**
     * this method verifies if the current string, trimmed, is "true" 
     * case insensitive
     * @return 
     */
    public boolean toBool()
    {
        // "  TRUE " gives true; anything else, including "yes" or "1", gives false.
        return this.cs.trim().compareToIgnoreCase("true") == 0;
    }

    /**
     * trim
     */
    public void Trim()
    {
        this.cs = this.cs.trim();
    }

    /**
     * This method allows to accept only chars passed by the filter as string
     * @param filter : every char of it is allowed, e.g.: 'ABC!'
     */
    public void AcceptOnlyChars(String filter)
    {
        // Keeps the characters of cs that appear in filter, in their original order; "a1b2" with
        // "ab" gives "ab".
        StringBuilder tmp = new StringBuilder();
        for (int i=0; i < this.cs.length(); i++)
        {
            for (int j=0; j < filter.length(); j++)
            {
                if (this.cs.charAt(i) == filter.charAt(j))
                {
                    tmp.append(this.cs.charAt(i));
                }
            }
        }
        this.cs = tmp.toString();
    }

    
} // class
