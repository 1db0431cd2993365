/*
 * Loads delimited files into SQL Server by running the bcp bulk-copy tool as an external process.
 * The constructor parses server, port and database name from the default database URL, falling
 * back to manual string parsing, and reads the credentials. loadDataQuery assembles the bcp
 * command line, and the overridden dumpData runs it and appends its console output to
 * logs/dbDump.log under server.home. The format hooks (delimiter, UTF-16LE encoding, 1/0 booleans)
 * must agree with the -t and -w flags in that command.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;

public class MSSQLQueryGenerator extends AbstractBaseQueryGenerator
{
	private String dbName=null;
	private String instanceName=null;
	private String dbPort=null;
	private String dbServer=null;
	private String userName=null;
	private String password=null;
	/**
	 * Passed to bcp's -t option, so it must equal the getFieldDelimiter result used when the files
	 * were written.
	 */
	private String delimiter = "|**|";
	/**
	 * Used in the bcp error file name; with the value 0 that name is datainerr0.txt.
	 */
	private int count=0;

	public  MSSQLQueryGenerator()
	{
		init();
	}
	
	private void init()
	{
		Properties dbProp = PersistenceInitializer.getDefaultDBProps();
		String connectionURL= dbProp.getProperty("url");
		connectionURL = connectionURL.replaceAll(" ", "");
		try
		{
			// The first ten characters are dropped and the rest is parsed as a URI. A missing host
			// or port throws here, which switches to manual parsing.
			URI uri=new URI(connectionURL.substring(10));
			if(uri.getHost() == null || uri.getPort() == -1)
			{
				throw new Exception("URI parsing fails.going to parse manually");
			}

			dbServer = uri.getHost();
			dbPort = Integer.toString(uri.getPort());
			// The leading '/' is removed and anything from ';' on is cut, so "/ads;prop=1" gives
			// "ads".
			dbName=uri.getPath().substring(1);
			
			if(dbName.contains(";"))
			{
		    	 dbName=dbName.substring(0,dbName.indexOf(";"));
		    }
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("Error in MSSQLQueryGenerator intialize, StackTrace : "+LogWriter.getStackTrace(e));
			
			// For "host:1433/ads;x" after "://", the server is "host", the port is "1433" and the
			// database is "ads". Without ':', only the server and database are set.
			dbServer = connectionURL.substring(connectionURL.indexOf("://")+3);
			dbName=dbServer.substring(dbServer.indexOf("/")+1);
			if(dbName.contains(";"))
			{
		    	 dbName=dbName.substring(0,dbName.indexOf(";"));
		    }
			if(dbServer.indexOf(":") != -1)
			{
				dbPort=dbServer.substring(dbServer.indexOf(":")+1,dbServer.indexOf("/"));
				dbServer=dbServer.substring(0,dbServer.indexOf(":"));
			}
			else
			{
				dbServer=dbServer.substring(0,dbServer.indexOf("/"));
			}
		}
		
	    // A null username later selects bcp's trusted-connection option -T instead of -U/-P.
	    userName=dbProp.getProperty("username");
		password=dbProp.getProperty("password");
	}

	@Override
	public Boolean loadDataQuery(String targetTableName,String columnOrder, String filePath, String fieldTerminator,
			String encloseChar, String escapeChar)
	{
		String command = null;
		try
		{
			// bcp <database_name>.<schema>.<table> in <file> -S <servername> -t <delimiter> -w -T
			// bcp <database_name>.<schema>.<table> in <file> -S <servername> -t <delimiter> -w -U <dbusername> -P <dbpassword>
			command = "cmd /c bcp.exe " + dbName + ".dbo." + targetTableName + " in \"" + filePath + "\" -S " + dbServer;

			// A port is appended after a comma, and an instance name after a backslash only when
			// there is no port.
			if (dbPort != null && !dbPort.equals(""))
			{
				command = command + "," + dbPort;
			}
			else if (instanceName != null && !instanceName.equals(""))
			{
				command = command + "\\" + instanceName;
			}
			// -e writes rejected rows to an error file under ../logs, and -w makes bcp read
			// Unicode, matching the UTF-16LE file encoding.
			command = command + " -t \"" + delimiter + "\" -e .." + File.separator + "logs" + File.separator + "datainerr"+count+".txt -w";
			if (userName == null)
			{
				command = command + " -T -k";

			}
			else
			{
				// The password is wrapped in double quotes so it is passed as a single argument;
				// -k keeps empty fields as nulls.
				command = command + " -U " + userName + " -P \"" + password + "\" -k";
			}
			
			// This calls the overridden dumpData below, which runs the text as a process rather
			// than as SQL.
			return dumpData(command);
		}
		catch (Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("Exception in loadDataQuery - MSSQLQueryGenerator, StackTrace : "+LogWriter.getStackTrace(e));
		}
		return false;
	}

	@Override
	public Boolean dumpData(String command)
	{
		BufferedReader inReader = null;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(System.getProperty("server.home")+File.separator+"logs"+File.separator+"dbDump.log",true);

			String printCommand = command;
			// The logged copy is cut at the first "-P", so the password and everything after it
			// are not written to dbDump.log.
			if (printCommand.indexOf("-P") != -1)
			{
				printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
			}

			// Synchronizing on this instance runs one bcp process at a time and keeps each log
			// entry together with that process's output.
			synchronized (this)
			{
				fos.write(("Dumping to table - " + printCommand).getBytes());

				Process process = Runtime.getRuntime().exec(command);
				inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				int character = -1;

				// Output is copied to the log until end of stream. The exit code is not read, so
				// true means the output was consumed, not that every row loaded.
				while ((character = inReader.read()) != -1)
				{
					fos.write(character);
				}

			}
			return true;
		}
		catch (Exception ex)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("\nError while executing query to import sql file into database, StackTrace : "+LogWriter.getStackTrace(ex));
		}
		finally
		{
			if (inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch (Exception e)
				{
					LogWriter.BATCH_DUMP_LOGGER.severe("Exception StackTrace : "+LogWriter.getStackTrace(e));
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
					LogWriter.BATCH_DUMP_LOGGER.severe("Exception StackTrace : "+LogWriter.getStackTrace(e));
				}
			}
		}
		return false;
	}

	@Override
	public String getFieldDelimiter()
	{
		return "|**|";
	}

	@Override
	public String getHexPrepender()
	{
		return "";
	}

	@Override
	public String getFileEncoding()
	{
		// UTF-16LE is the byte order bcp's -w option reads.
		return "UTF-16LE";
	}

	@Override
	public String escapeImportString(String importString)
	{
		return importString;
	}
	
	@Override
	public String getBooleanValue(Boolean value)
	{
			// SQL Server's BIT columns take 1 and 0 rather than true and false.
			return value ? "1" : "0";
	}
}
