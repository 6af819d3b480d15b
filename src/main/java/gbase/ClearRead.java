/*
 * Turns byte, KB and MB counts into readable text by dividing repeatedly by 1024 and attaching the
 * reached unit. It also converts a byte count into a named unit. Integer division truncates at
 * every step, so results always round down.
 */
package gbase;

/**
 * Per meglio spiegare l'intento del programma, Tutti i test in questa classe utilizzano la &lt;b&gt;B&lt;/b&gt; come Cifra Base
 * 
 *
 */
public class ClearRead {
	
	/**
	 * 
	 * @param bytes insert byted, it auto detect the measure required
	 * @return Print the correct byted measure
	 */
	public String SizeDesc( long bytes ){
		// The test is strictly greater than 1024, so exactly 1024 stays "1024 B" and 1025 gives "1
		// KB". For example, 2,000,000 becomes 1953, then 1, giving "1 MB". Only this method puts a
		// space before the unit.
		if( bytes>1024 ){
			bytes/=1024;
			if( bytes>1024 ){
				bytes/=1024;
				if( bytes>1024 ){
					bytes/=1024;
					if( bytes>1024 ){
						bytes/=1024;
						if( bytes>1024 ){
							bytes/=1024;
							if( bytes>1024 ){
								bytes/=1024;
								return bytes+" EB";
							} else
								return bytes+" PB";
						} else 
							return bytes+" TB";
					} else
						return bytes+" GB";
				} else
					return bytes+" MB";
			} else 
				return bytes+" KB";
		} else
			return bytes+" B";
	}
	
	/**
	 * 
	 * @param byted value of byted
	 * @param B is the unit asked
	 * @return value converted to the asked unit
	 */
	public long Get( long byted, String B ){
		// Divides before each comparison. For example, Get(3145728,"MB") divides twice and returns
		// 3. A unit name that matches nothing falls through all six divisions, the same as "EB".
		if( B.compareTo("B")==0 ) return byted;
		byted/=1024;
		if( B.compareTo("KB")==0 ) return byted;
		byted/=1024;
		if( B.compareTo("MB")==0 ) return byted;
		byted/=1024;
		if( B.compareTo("GB")==0 ) return byted;
		byted/=1024;
		if( B.compareTo("TB")==0 ) return byted;
		byted/=1024;
		if( B.compareTo("PB")==0 ) return byted;
		byted/=1024;
		if( B.compareTo("EB")==0 ) return byted;
		
		return byted;
	}
	
	/**
	 * The String overloads parse the text and pass it to the numeric version. On any parse failure
	 * they return a message instead of a size.
	 */
	public String DescB( String B ){
		long tmp=0;
		try{
			tmp=Long.parseLong(B);
			return DescB( tmp );
		} catch(Exception e){
			return "Unable to parse the string";
		}
	}
	
	public String DescMB( String MB ){
		int tmp=0;
		
		try{
			// This overload parses as int, unlike the B and KB overloads, so text beyond the int
			// range returns the parse message.
			tmp=Integer.parseInt(MB);
			return DescMB( tmp );
		} catch(Exception e){
			return "Unable to parse the string";
		}
	}
	
	public String DescKB( String KB ){
		long tmp=0;
		
		try{
			tmp=Long.parseLong(KB);
			return DescKB( tmp );
		} catch(Exception e){
			return "Unable to parse the string";
		}
	}
	
	public String DescB( long B ){
		String act="B";
		try{
			// These are sequential ifs, not nested ones. Each fires only if the value is still
			// above 1024 after the step before, so they work like the nesting in SizeDesc. The
			// unit has no space before it, for example 1025 gives "1KB".
			if( B>1024 ){
				B/=1024;
				act="KB";
			} if( B>1024 ){
				B/=1024;
				act="MB";
			} if( B>1024 ){
				B/=1024;
				act="GB";
			} if( B>1024 ){
				B/=1024;
				act="TB";
			} if( B>1024 ){
				B/=1024;
				act="PB";
			} if( B>1024 ){
				B/=1024;
				act="EB";
			}
		} catch( Exception e ){
		
		}
		return B+act;
	}
	
	public String DescKB( long KB ){
		String act="KB";
		try{
			if( KB>1024 ){
				KB/=1024;
				act="MB";
			} if( KB>1024 ){
				KB/=1024;
				act="GB";
			} if( KB>1024 ){
				KB/=1024;
				act="TB";
			} if( KB>1024 ){
				KB/=1024;
				act="PB";
			} if( KB>1024 ){
				KB/=1024;
				act="EB";
			}
		} catch( Exception e ){
		
		}
		return KB+act;
	}
	
	public String DescMB( long MB ){
		String act="MB";
		try{
			if( MB>1024 ){
				MB/=1024;
				act="GB";
			} if( MB>1024 ){
				MB/=1024;
				act="TB";
			} if( MB>1024 ){
				MB/=1024;
				act="PB";
			} if( MB>1024 ){
				MB/=1024;
				act="EB";
			}
		} catch( Exception e ){
		
		}
		return MB+act;
	}
	
	public void Dispose(){
		
	}
}
