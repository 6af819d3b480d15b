/*
 * Stores an int as its base-2 digit string and builds Not, Or and And by walking those strings one
 * character at a time. Each result is parsed back to an int and wrapped in a new Binary. Or and
 * And first left-pad the shorter string with zeros so that the digits line up by place value.
 */
package gbase;

public class Binary extends InfoRetClass implements InfoRetInterface{
	private final String ClassName="Binary";
	private String bin="0";
	
	public Binary( String ClassName, String method, String err, boolean bug ){
		ReturnInit( ClassName,method,err,bug );
	}
	public Binary( String ClassName, String method, String err, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,err,otherError );
	}
	public Binary( String ClassName, String method, MAC otherError, String path ){
		ReturnInit( ClassName,method,otherError,path );
	}
	public Binary( String ClassName, String method, InfoRetInterface otherError ){
		ReturnInit( ClassName,method,otherError );
	}
	
	public Binary( int n ){
		try{
			bin=Integer.toString(n, 2);
			ReturnInit();
		} catch( Exception e ){
			ReturnInit( this.ClassName,this.ClassName, e.getMessage(), false );
		}
	}
	
	/**
	 * Copies the digits only when ext carries no fault. Otherwise it takes on ext's error and
	 * keeps "0".
	 */
	public Binary( Binary ext ){
		if( ext.noFault() ){
			bin=ext.bin;
			ReturnInit();
		} else{
			ReturnInit( this.ClassName,this.ClassName, ext );
		}
	}
	
	public static void main( String[] args ){
		Binary A=new Binary( 100 );
		Binary B=new Binary( 1000 );
		System.out.println( A.toString() );
		System.out.println( B.toString() );
		System.out.println( "\n" );
		
		System.out.println( A.Or(B) );
	}
	
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append( bin );
		return sb.toString();
	}
	
	public Binary Not(){
		String tmp3="";
		// Flips only the digits that are present, with no fixed width. For example, 5 is "101",
		// which becomes "010", or 2. A positive value's leading 1 always becomes 0.
		for( int i=0;i<bin.length();i++ ){
			if( bin.charAt(i)=='1' )
				tmp3+="0";
			else
				tmp3+="1";
		}
		return new Binary( Integer.parseInt(tmp3, 2) );
	}
	
	public Binary Or( Binary b ){
		String tmp1=bin;
		String tmp2=b.bin;
		String tmp3="";
		
		// For example, 100 is "1100100" and 1000 is "1111101000". The shorter one is padded to
		// "0001100100", and OR gives "1111101100", which is 1004.
		for( int i=tmp1.length();i<tmp2.length();i++ ){
			tmp1="0"+tmp1;
		}

		for( int i=tmp2.length();i<tmp1.length();i++ ){
			tmp2="0"+tmp2;
		}
		
		for( int i=0;i<tmp1.length();i++ ){
			if( tmp1.charAt(i)=='1' || tmp2.charAt(i)=='1' )
				tmp3+="1";
			else
				tmp3+="0";
		}
		return new Binary( Integer.parseInt(tmp3, 2) );
	}
	
	public Binary And( Binary b ){
		String tmp1=bin;
		String tmp2=b.bin;
		String tmp3="";
		
		for( int i=tmp1.length();i<tmp2.length();i++ ){
			tmp1="0"+tmp1;
		}

		for( int i=tmp2.length();i<tmp1.length();i++ ){
			tmp2="0"+tmp2;
		}
		
		for( int i=0;i<tmp1.length();i++ ){
			if( tmp1.charAt(i)=='1' && tmp2.charAt(i)=='1' )
				tmp3+="1";
			else
				tmp3+="0";
		}
		return new Binary( Integer.parseInt(tmp3, 2) );
	}
	
	/**
	 * Parses bin back with the same radix that was used to build it.
	 */
	public int toInt(){
		return Integer.parseInt( bin, 2 );
	}
}
