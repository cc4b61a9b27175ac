/*
 * Turns a variable notation, optionally with a configuration record, into an AddressUmas that
 * holds block, offset, length and data type. When the record has a nonzero SYMBOLE_ID, block and
 * offset come from that id plus OFFSET, and the notation is only checked. Otherwise the notation
 * is parsed: a %, a location prefix, an optional size prefix, a number and an optional :length.
 * For STRING records the parsed result is rebuilt with LENGTH and TYPE. The location and size
 * prefixes select the block code, and dotted or bracketed notations are refused.
 */
package com.prinofen.util.control.umas;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.ProtocolException;
import com.transparentfactory.data.IMultiData;

import org.apache.log4j.Category;


public class UmasAnalyser implements IParser, AddressUmasConsts {
	static Category cat = Category.getInstance(UmasAnalyser.class.getName());
	static String SYMBOLE_ID="SYMBOLE_ID";
	static String SYMBOLE_TYPE="SYMBOLE_TYPE";
	static String TYPE="TYPE";
	static String OFFSET="OFFSET";
	static String LENGTH="LENGTH";
	
	// the symbol id holds the block in its upper 32 bits and the offset in its lower 32 bits
	public int getBlock(long aSymbId){
		return (int)((aSymbId>>32) & 0xFFFFFFFF);
	}
	/**
	 * Example: id 0x500000010 gives block 5 from getBlock and offset 16 here, because the int cast
	 * keeps the low 32 bits.
	 */
	public int getOffset(long aSymbId){
		return (int)(aSymbId & 0xFFFFFFFF);
	}
	
	public Address parse( String sNotation, IMultiData aParam) throws ProtocolException
	{
		// A missing record leaves the id at 0, which leads to the notation path.
		long symbole_id=0;
		if (aParam!=null){
			symbole_id=aParam.getLong(SYMBOLE_ID);
		}
		if ((symbole_id==0)){
			// UNLOCATED has no direct address, so without a symbol id it is refused.
			if (sNotation.equals( "UNLOCATED")) throw new ProtocolException("INVALID ADDRESS");
			// Only the STRING type takes its length from LENGTH and its data type
			// from TYPE. Other types use the notation as is.
			if (aParam==null || !aParam.getString(TYPE).equals(DT.toName(DT.STRING))) return parse(sNotation);
			else {
				// The notation is parsed first for its prefixes, block and offset, which are
				// copied into an address sized by LENGTH. The data type that
				// setDirectAddressDataType derives from the size prefix is then replaced by the
				// one named in TYPE.
				AddressUmas pa=(AddressUmas)parse(sNotation);
				int len=aParam.getInt(LENGTH);
				AddressUmas addrTmp = new AddressUmas(len);
				addrTmp.locPrfx=pa.locPrfx;
				addrTmp.sizPrfx=pa.sizPrfx;
				addrTmp.fImpliedX=pa.fImpliedX;
				addrTmp.fEBoolVar=pa.fEBoolVar;
				addrTmp.idAddrType=pa.idAddrType;
				addrTmp.block=pa.block;
				addrTmp.offset=pa.offset;
				addrTmp.setDirectAddressDataType(addrTmp.sizPrfx);
				addrTmp.idDataType=DT.toDT(aParam.getString(TYPE));
				if (addrTmp.getDataType()==DT.EBOOL) addrTmp.fEBoolVar=true;
				addrTmp.BOLSize=DT.getSize(addrTmp.idDataType);
				return addrTmp;
			}
		}
		else
		{
			// Only STRING records take their length from LENGTH; all others use 1.
			int len = 1;
			if (aParam.getString(TYPE).equals(DT.toName(DT.STRING)))
				len = aParam.getInt(LENGTH);
			// A located notation is parsed only so that a malformed one throws; its result is not
			// used.
			if (!sNotation.equals( "UNLOCATED")) {
				parse( sNotation);}
			AddressUmas addrTmp = new AddressUmas(len);
			int offset_base=aParam.getInt(OFFSET);
			// Example: id 0x500000010 with OFFSET 4 gives block 5, offset 20 and bit 0.
			addrTmp.setBOLAddress(getBlock(symbole_id),
								offset_base+getOffset(symbole_id),0);
			addrTmp.idDataType=DT.toDT(aParam.getString(TYPE));
			if (addrTmp.getDataType()==DT.EBOOL) addrTmp.fEBoolVar=true;
			addrTmp.BOLSize=DT.getSize(addrTmp.idDataType);
				
			return addrTmp;
		}
		
	}
    public Address parse( String sNotation) throws ProtocolException
    {
			String sOriginal = sNotation;
			int nPos = 0;
			int len = 1;
			
            // Upper-casing lets prefixes match in either case, so %mw12 reads as %MW12.
            sNotation= sNotation.toUpperCase();
				
		
            // Everything after a colon is the length and must be an integer, or parseInt throws
            // NumberFormatException. For example, %MW12:3 gives length 3 and the notation %MW12.
            int iLen = sNotation.indexOf( ':' );
            if( iLen == -1 ) 
              len = 1;            
            else
            {
               String sLen = sNotation.substring( iLen + 1 );
               len = Integer.parseInt( sLen );
               sNotation = sNotation.substring( 0 , iLen );
			}
				
			AddressUmas addrTmp = new AddressUmas(len);
			
			// An empty notation makes charAt throw StringIndexOutOfBoundsException rather than
			// ProtocolException.
			char ch = sNotation.charAt(nPos++);
			if (ch!='%') 
			{
                throw new ProtocolException(sOriginal);

			}
	 		ch = sNotation.charAt(nPos++);
	 		addrTmp.locPrfx=ch;
			char sizPrfx = sNotation.charAt(nPos);
			addrTmp.sizPrfx = sizPrfx;
			// A digit or backslash in the size position means no size prefix was given. The size
			// becomes X and nPos stays where it is, so %M5 gives block 2 and offset 5.
			if (Character.isDigit(sizPrfx) || sizPrfx == '\\')  
			{
			addrTmp.fImpliedX=true;
			addrTmp.sizPrfx='X';
			}
			else nPos++;
			
			if (addrTmp.sizPrfx=='X')
				addrTmp.fEBoolVar=true;
			else
				addrTmp.fEBoolVar=false; 
			// Two dots make a topological address, and a dot or a bracket after the first
			// character marks a structured one. All of these are refused with Not Supported.
			if (isTopologicalAddress(sNotation)) 
				throw new ProtocolException("Not Supported");
				
			addrTmp.idAddrType=0;
			if (sNotation.lastIndexOf('.')>0) 
				throw new ProtocolException("Not Supported");
				
			if (sNotation.lastIndexOf("[")> 0)
				throw new ProtocolException("Not Supported");
				
			             // An unknown location or size prefix throws from getSTDObjectType; the
			             // rest of the notation must be a plain integer offset.
			             addrTmp.block=getSTDObjectType(addrTmp.locPrfx, addrTmp.sizPrfx);
 			             addrTmp.offset=Integer.parseInt(sNotation.substring(nPos));
    
			// Offset and index must each fit 0 to 0xFFFF and bit must fit 0 to 0xF; otherwise the
			// whole original notation becomes the exception message.
			if ((addrTmp.offset < 0) || (addrTmp.offset > 0xFFFF) || (addrTmp.index < 0) || (addrTmp.index > 0xFFFF) || (addrTmp.bit < 0) || (addrTmp.bit > 0xF))
				throw new ProtocolException(sOriginal);
	
			addrTmp.setDirectAddressDataType(addrTmp.sizPrfx);
			return addrTmp;
        }
 
   
    /**
     * Returns true only when a second dot follows a first dot that is not at the start.
     */
    private static boolean isTopologicalAddress(String sNotation)
    {
		int dotPos = sNotation.indexOf('.');
		if (dotPos > 0)
		{
			try {
				if (sNotation.indexOf('.', dotPos + 1) >= 0)
					return true;
				return false;
			}
			catch (Exception e) {}
		}
		return false;
    }

	private static byte getIOObjectType(char locPrfx, char sizPrfx) throws ProtocolException
	{
		switch (locPrfx)
		{
		case 'I':
			switch (sizPrfx)
			{
				case 'X': return 1;
				case 'D':
				case 'W': return 3;
				default: throw new ProtocolException("InvalidSize");
			}
		case 'K': 
			switch (sizPrfx) 
			{
				case 'D':
				case 'W': return 10;
				default: throw new ProtocolException("InvalidSize");	
			}
		case 'M':
			switch (sizPrfx)
			{
				case 'D':
				case 'W': return 5;
				default: throw new ProtocolException("InvalidSize");
			}
		case 'Q':
				switch (sizPrfx)
				{
					case 'X': return 2;
					case 'D':
					case 'W': return 4;
					default: throw new ProtocolException("InvalidSize");
				}	
		default: throw new ProtocolException("UnknownType");
		}
	}
	private static byte getSTDObjectType(char locPrfx, char sizPrfx) throws ProtocolException
	{
			switch (locPrfx)
			{
			case 'S': 
				switch (sizPrfx)
				{
					case 'X': return 0;
					case 'W': return 1;
					case 'D': return 37;
					default: throw new ProtocolException("InvalidSize");
				}
				
			case 'M':
				switch (sizPrfx)
				{
					case 'X': return 2;
					case 'D': return 38;
					case 'W': return 3;
					case 'F': return 40;
					default: throw new ProtocolException("InvalidSize");
				}
			case 'K':
				switch (sizPrfx)
				{
					case 'W': return 4;
					case 'D': return 39;
					default: throw new ProtocolException("InvalidSize");	
				}			
			case 'I':
				switch (sizPrfx)
				{
					case 'W': return 6;
					case 'X': return 5; 
					default: throw new ProtocolException("InvalidSize");
				}
				
			default: throw new ProtocolException("UnknownType");
			}
		}
		
}
