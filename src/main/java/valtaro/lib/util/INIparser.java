package valtaro.lib.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up keyword values in INI-style text held as one string.
 */
public class INIparser
{
    private final String _input;
    
    public INIparser(String param)
    {
        if(param == null)
            throw new IllegalArgumentException("param is null!");
        _input = param;
    }
    /**
     * Returns null when the section or keyword is missing; title and keyword go into the regex
     * unescaped, so regex metacharacters in them change the match.
     */
    public String find(String title, String keyword)
    {
        //first look for [title]\n.
        //Then, since everything else up till the next [ belongs
        //to the title, look for keyword = SOMETHING
        //and extract SOMETHING
        
        String keywordNBracket = "\\[" + title + "\\]\n";
        // The section body runs up to the next '[', so a '[' inside a value cuts the section
        // short.
        Pattern p = Pattern.compile(keywordNBracket + "([^\\[]*)");
        Matcher m = p.matcher(_input);
        if(!m.find())
            return null;
        String keywordContents = m.group(1);
        
        //now that we've retrieved all the keywords WITHIN title, search
        //those keywords for the expression keyword.
        
                //skip any quote and whitespace, then pull out the value up to a quote or newline;
                //the keyword must start its line, and spaces may stand around the '='
        p = Pattern.compile("(?m)^[ \\t]*" + keyword + "[ \\t]*=[ \\t]*[\"']?[\\s]*([^\"'\n]*)[\"']?");
        m = p.matcher(keywordContents);
        if(!m.find())
            return null;
        else
            return m.group(1);
    }
}
