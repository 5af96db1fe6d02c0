/*
 * Reads and writes config.ini, which has a GLOBAL section (language, proxy) and a DATABASE section
 * (connection settings). load fills each field from the file, with a default for each missing
 * database key. The password is stored encrypted and decrypted on load through KasaUtilities. save
 * rebuilds the whole file from the current fields with CRLF line ends, so any key not held in
 * these fields is lost when saving.
 */
package kasa;

import kasa.library.TngIniReader;
import kasa.library.TngUtilities;

public class ConfigIni {
	public String host;
	public String service;
	public String schema;
	public String user;
	public String password;
	public String language;
	public String proxyServer;
	public String proxyPort;
	
	private static final String CONFIG_FILE="config.ini";
	
	private static final String SECTION_DATABASE="DATABASE";
	private static final String SECTION_GLOBAL="GLOBAL";
	
	public void load() throws Exception{
		TngIniReader ini=new TngIniReader(CONFIG_FILE);
		ini.load();
		
		language=ini.getString(SECTION_GLOBAL,"language","");
		proxyServer=ini.getString(SECTION_GLOBAL,"proxyServer","");
		proxyPort=ini.getString(SECTION_GLOBAL,"proxyPort","");
		
		host=ini.getString(SECTION_DATABASE,"host","localhost");
		service=ini.getString(SECTION_DATABASE,"service","XE");
		schema=ini.getString(SECTION_DATABASE,"schema","eko");
		user=ini.getString(SECTION_DATABASE,"user","eko");
		
		// A missing password key passes null to decryptPassword together with the fixed second
		// argument.
		String pswd=ini.getString(SECTION_DATABASE,"password",null);
		password=KasaUtilities.decryptPassword(pswd,"eko");
	}
	
	public void save() throws Exception{
		StringBuilder builder=new StringBuilder();
		addSection(builder,SECTION_GLOBAL);
		addString(builder,"language",language);
		addString(builder,"proxyServer",proxyServer);
		addString(builder,"proxyPort",proxyPort);
		builder.append("\r\n");
		addSection(builder,SECTION_DATABASE);
		addString(builder,"host",host);
		addString(builder,"service",service);
		addString(builder,"schema",schema);
		addString(builder,"user",user);
		// The plain password field is encrypted again on every save.
		addString(builder,"password",KasaUtilities.encryptPassword(password));
		TngUtilities.strWriteToFile(CONFIG_FILE,builder.toString(),false);
	}
	
	private void addSection(StringBuilder builder,String section){
		builder.append("["+section+"]"+"\r\n");
	}
	
	private void addString(StringBuilder builder,String key,String value){
		// String concatenation writes a null field as the literal text "null".
		builder.append(key+"="+value+"\r\n");
	}
	
}
