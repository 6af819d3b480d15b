/*
 * Keeps the list in memory and rewrites the whole list to its file as XML after each change. The
 * (mac, fname, clean) constructor works out the file path, optionally writes an empty list over
 * the file, and then loads whatever the file holds. Every mutating list method changes the
 * in-memory list first and then calls Save, returning false if either step fails. Reads, Size and
 * the Order methods use only the in-memory list.
 */
package gbase;

import localutils.tmp.Tmp;

/*
 * String list mirrored to a file in the "static-vars" temp folder, saved after every change.
 */
public class ArrayStringStatic extends InfoRetClass implements InfoRetInterface, IteratorSimpleInterface, ArrayInterface{
	private final String ClassName="ArrayStringStatic";
	private String name="";
	private String path="";
	private final String splitter="specialchars-splitter";
	private final boolean useXml=true;
	private ArrayString l=new ArrayString();
	
	public ArrayStringStatic( String ClassName, String method, String err, boolean bug ){
		ReturnInit( ClassName,method,err,bug );
	}
	public ArrayStringStatic( String ClassName, String method, String err, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,err,otherError );
	}
	public ArrayStringStatic( String ClassName, String method, MAC otherError, String path ){
		ReturnInit( ClassName,method,otherError,path );
	}
	public ArrayStringStatic( String ClassName, String method, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,otherError );
	}
	
	public ArrayStringStatic( MAC mac, String fname, boolean clean ){
		l=new ArrayString();
		Tmp tmp=new Tmp();
		VFS vfs=new VFS();
		
		// The file name is fname plus a fixed suffix, so fname "jobs" gives
		// "jobs-ArrayStringStatic" inside the temp folder.
		name=fname+"-ArrayStringStatic";
		path=tmp.GetTmpPath( mac, "static-vars", 700 ).retVar+name;
		
		// This runs while l is still empty, so clean=true writes an empty list, and the read that
		// follows loads that empty list back.
		if( clean ){ // Force clean
			Save();
		}
		
		InfoRetBool exist=vfs.FileExist( mac, path );
		if( exist.noFault() ){
			if( exist.retVar ){ // Read
				InfoRetString read=new VFS().FileGet( mac,path );
				if( read.noFault() ){
					// The file text is parsed as XML into the list. A parse fault carried by l
					// becomes this object's error state.
					l=new ArrayString( new XML(read.retVar) );
					if( l.noFault() )						
						ReturnInit();
					else
						ReturnInit( this.ClassName,"ArrayStringStatic", l );
				} else
					ReturnInit( this.ClassName,"ArrayStringStatic", read );
			} else{
				ReturnInit();
			}
		} else
			ReturnInit( this.ClassName,"ArrayStringStatic", exist );
	}
	
	/**
	 * Objects built by the error-only constructors never set path, so Save reports an error for
	 * them instead of writing. It always uses its own MAC, not the one the constructor was given.
	 */
	private InfoRet Save(){
		if( path.isEmpty() ){
			return new InfoRet( this.ClassName,"Save","Path empty, class not well initialized",true );
		}
		MAC mac=new MAC("static-vars");
		VFS vfs=new VFS();
		InfoRet job=vfs.FileSet(mac,path,l.toXml());
		if( !job.noFault() ){
			return new InfoRet( this.ClassName, "Save", job );
		}
		
		return new InfoRet();
	}
	
	/*
	 * ArrayInterface - IteratorSimpleInterface
	 */
	public String Get( int i ){
		return l.Get(i);
	}
	
	public boolean Set( int i, String s ){
		// The in-memory change is kept even when Save fails, so memory and file can then differ.
		boolean tmp=l.Set( i,s );
		if( Save().noFault() )
			return tmp;
		else
			return false;
	}
	
	public boolean Kill( int i ){
		// Nothing is written when nothing was removed. The caller gets false both in that case and
		// when the save fails, and cannot tell the two apart.
		boolean tmp=l.Kill(i);
		if( tmp )
			if( Save().noFault() )
				return tmp;
		return false;
	}
	
	public boolean Kill( GString s ){
		boolean tmp=l.Kill( s );
		if( tmp )
			if( Save().noFault() )
				return tmp;
		return false;
	}
	
	public boolean Kill( String s ){
		boolean tmp= l.Kill( s );
		if( tmp )
			if( Save().noFault() )
				return tmp;
		return false;
	}
	
	public boolean Add( String s ){
		// Save runs unconditionally here, since this overload ignores the result of l.Add.
		l.Add( s );
		return Save().noFault();
	}
	
	public boolean Add( String s, boolean cloneprotection ){
		// With clone protection, a refused add returns false and leaves the file untouched.
		boolean tmp=l.Add( s, cloneprotection );
		if( tmp )
			if( Save().noFault() )
				return tmp;
		return false;
	}
	
	public boolean Add( ArrayString s ){
		l.Add( s );
		return Save().noFault();
	}
	
	public int Size(){
		return l.Size();
	}
	
	/*
	 * OrderInterface
	 */
	@Override
	public Object OrderGet(int i) {
		return l.Get(i);
	}

	@Override
	public void OrderSet(int i, Object o) {
		// Changes only the in-memory list. The file is not rewritten until the next mutating call
		// that saves.
		l.Set(i,(String)o);
	}

	@Override
	public boolean OrderCompareIsMoreThan(int i1, int i2) {
		return l.OrderCompareIsMoreThan(i1, i2);
	}
	
	public ArrayString toArrayString(){
		return new ArrayString( l );
	}
	
	public boolean Clear(){
		l.Clear();
		
		return Save().noFault();
	}
	
	public boolean IsEmpty(){
		return l.IsEmpty();
	}
	
	/**
	 * Subtract never calls Save, so the file is not rewritten.
	 */
	public ArrayString Subtract( ArrayStringStatic ext ){
		return l.SubtractRet( ext.toArrayString() );
	}
	
	public ArrayString Subtract( ArrayString ext ){
		return l.SubtractRet( ext );
	}

	public void CDispose() {
		
	}
}
