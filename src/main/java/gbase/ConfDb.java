/*
 * Keeps a list of strings in memory and persists it through ConfFile as tagged text. The
 * constructor starts from the given defaults, passes their serialized form to ConfFile along with
 * the path, and reads the stored text back. If that text is not blank, Load replaces the defaults
 * with it. Each mutating method changes the cache and then writes the whole serialized list
 * through conf.Set with the caller's MAC. Get, Size, Exist and the list getters use only the
 * cache. Each serialization embeds a fresh UUID in its tag names, and Load reads that UUID back
 * first to find the tags.
 */
package gbase;

public class ConfDb extends InfoRetClass implements InfoRetInterface{
	private final String ClassName="ConfDb";
	private ArrayString cache;
	private ConfFile conf;
	
	public ConfDb( MAC fmac, ProfileInterface fP, String fpath, ArrayString fdef ){
		cache=new ArrayString(fdef);
		
		conf=new ConfFile( fmac, fP, fpath, toString() );
		String file=conf.GetString();
		// Empty or whitespace-only stored text leaves the defaults in the cache.
		if( !file.isEmpty() && file.trim().length()!=0 )
			Load( file );
		
		if( conf.noFault() )
			ReturnInit();
		else
			ReturnInit( this.ClassName,this.ClassName, conf );
	}
	
	public ConfDb( String ClassName, String method, String err, boolean bug ){
		ReturnInit( ClassName,method,err,bug );
	}
	public ConfDb( String ClassName, String method, String err, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,err,otherError );
	}
	public ConfDb( String ClassName, String method, MAC otherError, String path ){
		ReturnInit( ClassName,method,otherError,path );
	}
	public ConfDb( String ClassName, String method, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,otherError );
	}
	
	public String Get( int i ){
		return cache.Get( i );
	}
	
	/**
	 * 
	 * @param protectionAlreadyExist if true prevent doubles entry
	 */
	public InfoRet Add( MAC mac, String s, boolean protectionAlreadyExist ){
		boolean canAdd=true;
		// A duplicate gives a non-bug error and nothing is written.
		if( protectionAlreadyExist ){
			if( cache.Contain( s ) )
				canAdd=false;
		}
		
		if( canAdd ){
			cache.Add( s );
			// If the write fails, the cache keeps the new item, so memory and file differ until
			// the next successful write.
			InfoRet ret=conf.Set( mac, toString() );
			if( ret.noFault() )
				return new InfoRet();
			else
				return new InfoRet( ClassName,"Add",ret );
		} else
			return new InfoRet( ClassName,"Add","Already exist ["+s+"]",false );
	}
	
	public InfoRet Kill( MAC mac, InfoRetInt i ){
		if( i.noFault() ){
			return Kill( mac, i.retVar );
		} else
			return new InfoRet( ClassName,"Kill","Index (InfoRetInt) countain an error",false );
	}
	
	public InfoRet Kill( MAC mac, int i ){
		// Only indexes from 0 to Size()-1 are accepted. Anything else, negative values included,
		// returns an error without writing.
		if( i>=0 && cache.Size()>i ){
			cache.Kill( i );
			InfoRet ret=conf.Set( mac, toString() );
			if( ret.noFault() )
				return new InfoRet();
			else
				return new InfoRet( ClassName,"Kill",ret );
		} else
			return new InfoRet( ClassName,"Kill","Not exist ["+i+"]",false );
	}
	
	public InfoRet Kill( MAC mac, String s ){
		if( cache.Exist( s ) ){
			cache.Kill( s );
			InfoRet ret=conf.Set( mac, toString() );
			if( ret.noFault() )
				return new InfoRet();
			else
				return new InfoRet( ClassName,"Kill",ret );
		} else
			return new InfoRet( ClassName,"Kill","Not exist ["+s+"]",false );
	}
	
	public boolean Exist( MAC mac, String s ){
		return cache.Exist( s );
	}
	
	public InfoRet Set( MAC mac, int i, String s ){
		// Depends on cache.Set returning false for a bad index, in which case nothing is written.
		if( cache.Set( i, s )==false )
			return new InfoRet( ClassName,"Set","Not exist ["+i+"]",false );
		InfoRet ret=conf.Set( mac, toString() );
		if( ret.noFault() )
			return new InfoRet();
		else
			return new InfoRet( ClassName,"Set",ret );
	}
	
	public int Size(){
		return cache.Size();
	}
	
	public ArrayString GetList(){
		return new ArrayString(cache);
	}
	/**
	 * Returns the live list. Changes made through it are not persisted until some other method
	 * writes.
	 */
	public ArrayString GetListUnsafe(){
		return cache;
	}
	
	public void Clear( MAC mac ){
		// The write result is ignored. Because blank stored text keeps the defaults, a ConfDb
		// built later over the same file starts from its defaults, not from an empty list.
		conf.Set( mac, "" );
		cache.Clear();
	}
	
	private void Load( String s ){
		ArrayString lines=new ArrayString( s, "\n" );
		
		// Needs more than two newline-separated pieces, with the rndconf tag in the second.
		// toString puts fileversion on the first line and rndconf on the second.
		if( lines.Size()>2 ){
			XML xmlrnd=new XML(lines.Get(1)); // 0= fileversion, 1=rnd
			if( xmlrnd.SubExist("rndconf") ){
				String rnd=xmlrnd.Sub("rndconf").toString();
				
				XML xml=new XML(s);
				if( xml.SubExist("tot-"+rnd) ){
					int tot=xml.Sub("tot-"+rnd).toInt(0);
					cache.Clear(); // the saved list replaces the defaults it was made from
					
					// An index whose tag is missing is skipped, so the cache can end up shorter
					// than the stored total.
					for( int i=0;i<tot;i++ ){
						String itemname="item-"+rnd+"-"+i;
						
						if( xml.SubExist(itemname) ){
							cache.Add(xml.Sub(itemname));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Generates a new UUID on every call, so two calls on the same list return different text.
	 * With UUID U and items "a" and "b", the body reads "<tot-U>2</tot-U><item-U-0>a</item-U-0>"
	 * followed by the item-U-1 line. The first item shares a line with tot.
	 */
	public String toString(){
		StringBuilder sb=new StringBuilder();
		GString gs=new GString();
		gs.initGenerateUUID();
		
		sb.append( "<fileversion>3</fileversion>\n" );
		sb.append( "<rndconf>" ).append( gs.toString() ).append( "</rndconf>\n" );
		sb.append( "<tot-" ).append( gs.toString() ).append( ">" ).append( cache.Size() ).append( "</tot-" ).append( gs.toString() ).append( ">" );
		for( int i=0;i<cache.Size();i++ ){
			sb.append( "<item-" ).append( gs.toString() ).append( "-" ).append( i ).append( ">" ).append( cache.Get(i) ).append( "</item-" ).append( gs.toString() ).append( "-" ).append( i ).append( ">\n" );
		}
		
		return sb.toString();
	}
	
	public String toString( String sep ){
		// Joins only the cached items with sep, without the version, rndconf or tot tags.
		return cache.toString( sep );
	}
	
	public InfoRet Save( MAC mac, ArrayString v ){
		// Replaces the cache with a copy of v, so later changes to v do not affect it, and then
		// writes the new list.
		cache=new ArrayString(v);
		InfoRet ret=conf.Set( mac, toString() );
		if( ret.noFault() )
			return new InfoRet();
		else
			return new InfoRet( ClassName, "Save", ret );
	}
}
