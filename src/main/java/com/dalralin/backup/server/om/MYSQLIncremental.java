/*
 * Names and tracks the MySQL dump tied to one incremental and one MySQL instance. Its file name
 * extends the incremental's storage device name with the incremental ID, the instance ID and a
 * fixed sub-extension.
 */
package com.dalralin.backup.server.om;

public class MYSQLIncremental extends BaseMYSQLIncremental {

	private static final long serialVersionUID = 1L;
	public static final String DOT_CHAR = "";
	public static final String FILE_SUB_EXT = decode("");
	
	
	public static final long STATUS_COMPLEATE = 0;
	



	/**
	 * Because the field is transient, status is not serialized; after deserialization it reads 0,
	 * which equals STATUS_COMPLEATE.
	 */
	private transient long status = STATUS_COMPLEATE;
	protected MYSQLIncremental(){
		super();
	}
	
	
	
	public MYSQLIncremental( MYSQLInstance mysqlInstance, Incremental incremental ){
		super(mysqlInstance, incremental);
	}

    public String getFileName(){
    	// Joins four parts with DOT_CHAR: storage device name, incremental ID, instance ID and
    	// FILE_SUB_EXT. Both getIncremental() and getMysqlInstance() must be non-null.
    	StringBuffer buffer = new StringBuffer( this.getIncremental().getStorageDevName() );
    	buffer.append(DOT_CHAR).append(this.getIncremental().incrementalID).append(DOT_CHAR).append(this.getMysqlInstance().getMysqlInstanceID().toString()).append(DOT_CHAR).append(FILE_SUB_EXT);

    	return buffer.toString();
    }



	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	// the file extension is stored XOR-encoded and decoded once at class load
	private static String decode(String encoded) {
		// XORs each char with one of five keys chosen by index mod 5; for example, index 3 uses
		// key 21.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 96;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 21;
				break;
			default:
				key = 79;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


}
