/*
 * Collects name/value pairs in two parallel lists and renders them either as one ampersand-joined
 * string or as a list of "name=value" entries. Every Add overload appends to both lists together,
 * so index i in one list pairs with index i in the other. Long and boolean values are turned into
 * text before they are stored.
 */
package gbase;

public class ArrayGetPost extends InfoRetClass implements InfoRetInterface{
	private ArrayString name=new ArrayString();
	private ArrayString value=new ArrayString();
	
	public ArrayGetPost( String ClassName, String method, String err, boolean bug ){
		ReturnInit( ClassName,method,err,bug );
	}
	public ArrayGetPost( String ClassName, String method, String err, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,err,otherError );
	}
	public ArrayGetPost( String ClassName, String method, MAC otherError, String path ){
		ReturnInit( ClassName,method,otherError,path );
	}
	public ArrayGetPost( String ClassName, String method, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,otherError );
	}
	
	public ArrayGetPost(){
		ReturnInit();
	}
	
	/**
	 * Names and values are stored as given, with no escaping, so an "=" or "&" inside them passes
	 * into the output unchanged.
	 */
	public void Add( String fname, String fvalue ){
		name.Add( fname );
		value.Add( fvalue );
	}
	
	public void Add( String fname, long fvalue ){
		name.Add( fname );
		value.Add( ""+fvalue );
	}
	
	public void Add( String fname, boolean fvalue ){
		name.Add( fname );
		if( fvalue==true )
			value.Add( "true" );
		else
			value.Add( "false" );
	}
	
	
	public String toString(){
		StringBuilder sb=new StringBuilder();
		
		// Stops at the shorter list. For example, Add("a","1") then Add("b",true) gives
		// "a=1&b=true", and with no pairs the result is "".
		for( int i=0;i<name.Size()&&i<value.Size();i++ ){
			if( i!=0 )
				sb.append( "&" );
			sb.append( name.Get(i) );
			sb.append( "=" );
			sb.append( value.Get(i) );
		}
		
		return sb.toString();
	}
	
	public ArrayString toPost(){
		ArrayString post=new ArrayString();
		
		// Bounded by name alone, which relies on every Add keeping both lists the same length.
		for( int i=0;i<name.Size();i++ ){
			post.Add( name.Get(i)+"="+value.Get(i) );
		}
		
		return post;
	}
	
	public boolean IsEmpty(){
		return name.IsEmpty();
	}
	
	public void CDispose(){
		name.CDispose();
		value.CDispose();
	}
	
	public boolean DependencesOk( ArrayString necessary ){
		return necessary.IsInVector( name );
	}
}
