package psdi.webclient.system.controller;

import com.ibm.tivoli.maximo.export.ExportCellStyle;
import com.ibm.tivoli.maximo.export.ExportContext;
import com.ibm.tivoli.maximo.export.IExportWriter;
import com.ibm.tivoli.maximo.export.excel.CsvExportWriter;
import com.ibm.tivoli.maximo.export.excel.ExcelExportWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;
import psdi.webclient.controls.ResultSetPortlet;
import psdi.webclient.controls.Table;
import psdi.webclient.controls.TableBody;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Renders a table or a result set portlet as an Excel (.xls or .xlsx) or CSV
 * download.
 */
public class TableDownload
{

	private HttpServletRequest		request;
	private WebClientSession		wcs;
	private HttpServletResponse		response;
	private IExportWriter			writer;
	private ExportCellStyle			headerStyle;
	private ByteArrayOutputStream	os;
	private ExportContext			ctx;
	private String[]				arrDataAttributes;
	private List					titles;
	private DataBean				tableBean;
	private Table					tableControl;
	private Hashtable				passwordCols;
	private String					tableId;
	private String					type;
	private Object					control;
	private ResultSetPortlet		rsconfig;

	public TableDownload( HttpServletRequest request, WebClientSession wcs, HttpServletResponse response, String type )
	{
		this.request = request;
		this.wcs = wcs;
		this.response = response;
		this.type = type;

		switch (type.toLowerCase())
		{
		case "xlsx":
			writer = new ExcelExportWriter( "XSSF" );
			break;
		case "csv":
			writer = new CsvExportWriter( response );
			break;
		// Any type other than xlsx or csv gets the default xls writer.
		case "xls":
		default:
			writer = new ExcelExportWriter();
		}

		headerStyle = new ExportCellStyle().setBold( true );
		os = new ByteArrayOutputStream();
		ctx = new ExportContext( wcs.getUserInfo() );
	}

	public void init() throws RemoteException, MXException
	{

		String id;

		id = request.getParameter( "_tbldnld" );

		// We get the table control instance to retrieve the details info
		tableId = id;
		tableControl = null;

		// cache the password field so that we don't download these values
		passwordCols = new Hashtable();

		control = this.wcs.getControlInstance( this.tableId, true );

		if( control instanceof Table )
		{
			if( !WebClientRuntime.isNull( tableId ) )
				tableControl = (Table) wcs.getControlInstance( tableId, true );

			if( tableControl == null )
			{
				System.out.println( "No Table found for download!" );
			} else
			{

				// The document is begun only when a table is found. Otherwise arrDataAttributes
				// and titles stay null.
				writer.beginDocument( getTableDownloadSheetNameForExcel(), os );

				tableBean = tableControl.getDataBean();

				TableBody tableBodyControl = tableControl.getBody();

				Iterator cols = tableBodyControl.getChildren().iterator();

				List dataAttributes = new ArrayList();
				titles = new ArrayList();

				ControlInstance child;
				String columnEvent;
				String propertyvalue;
				while( cols.hasNext() )
				{
					child = (ControlInstance) cols.next();
					columnEvent = child.getProperty( "mxevent" );
					propertyvalue = child.getProperty( "dataattribute" );
					if( child.getType().equalsIgnoreCase( "tablecol" ) && !"".equals( propertyvalue )
							&& !"toggleselectrow".equals( columnEvent ) && !"toggledetailstate".equals( columnEvent ) )
					{
						// Password columns are keyed in lowercase so that the check at export time
						// ignores case.
						if( child.getProperty( "inputmode" ).toLowerCase().contains( "password" ) )
						{
							propertyvalue = propertyvalue.toLowerCase();
							passwordCols.put( propertyvalue, propertyvalue );
						}

						// The name is lowercased before the duplicate check, so names that differ
						// only in case count as one column.
						propertyvalue = propertyvalue.toLowerCase();

						// dont add duplicates; also dont add rows with empty
						// attribute names
						if( !WebClientRuntime.isNull( propertyvalue ) && (!dataAttributes.contains( propertyvalue )) )
						{
							dataAttributes.add( propertyvalue );

							String title = null;
							String labelSrc = child.getProperty( "labelsrcid" );
							if( !WebClientRuntime.isNull( labelSrc ) )
							{
								String labelAttr = child.getProperty( "labelattributes" );
								DataBean srcBean = wcs.getDataBean( labelSrc );
								if( srcBean != null )
									title = srcBean.getString( labelAttr );
							}
							if( WebClientRuntime.isNull( title ) )
								title = child.getProperty( "label" );

							// An empty title is filled in during export, first from the bean's
							// title and then from the attribute name.
							titles.add( title == null ? "" : title );
						}

					}
				}

				arrDataAttributes = (String[]) dataAttributes.toArray( new String[dataAttributes.size()] );

			}
		} else if( control instanceof ResultSetPortlet )
		{
			rsconfig = (ResultSetPortlet) control;

			writer.beginDocument( getTableDownloadSheetNameForExcel(), os );

			// get the rs attribute cache symbol
			Vector columns = (Vector) wcs.getStartCenterCache( rsconfig.getPortletCacheId() + "_rsattribs" );

			// Each cached entry is a String[] with the attribute name at index 0.
			Vector<String> cols = new Vector( columns.size() );
			String[] coldata;
			for( ListIterator i = columns.listIterator(); i.hasNext(); )
			{
				coldata = (String[]) i.next();
				cols.add( coldata[0] ); // get the attribute name
			}

			arrDataAttributes = cols.toArray( new String[cols.size()] );
			// Portlet columns use the attribute names as header titles.
			titles = Arrays.asList( arrDataAttributes );
		}
	}

	public HttpServletResponse generatexls() throws RemoteException, MXException
	{
		// init must run before export, and export must run before the output is written, because
		// the writer fills os during export.
		init();
		export();
		writeXLSOutputStream();
		return response;
	}

	public HttpServletResponse generatexlsx() throws RemoteException, MXException
	{
		init();
		export();
		writeXLSXOutputStream();
		return response;
	}

	public HttpServletResponse generatcsv() throws RemoteException, MXException
	{
		init();
		export();
		writeCSVOutputStream();
		return response;
	}

	/**
	 * Writes the header row and the data rows to the export writer.
	 * 
	 * @throws RemoteException
	 * @throws MXException
	 */
	private void export() throws RemoteException, MXException
	{
		writer.beginRow();

		String label = null;
		int x = 0;
		// titles and arrDataAttributes share index and order, so each index z names the same
		// column in both.
		for( int z = 0; z < titles.size(); z++ )
		{
			label = (String) titles.get( z );
			if( WebClientRuntime.isNull( label ) )
			{
				label = tableBean.getTitle( arrDataAttributes[z] );
			}
			if( WebClientRuntime.isNull( label ) )
			{
				label = arrDataAttributes[z];
			}

			// Case of csv format do not need to emit label with header markup
			if( type.equalsIgnoreCase( "csv" ) )
			{
				writer.emitCell( x++, label, 0, null, ctx );
				// A comma goes between header cells only, so n titles give n-1 commas.
				if( z < titles.size() && z < (titles.size() - 1) )
					writer.emitComma();
			} else
			{
				writer.emitCell( x++, label, 0, headerStyle, ctx );
			}
		}

		writer.endRow();

		MboSetRemote tblRemote = null;
		if( control instanceof Table )
		{
			tblRemote = tableBean.getMboSet();

		} else if( control instanceof ResultSetPortlet )
		{
			String sortAttribute = rsconfig.checkOrStoreCachedProperty( rsconfig.getPortletCacheId(), "sortattribute" );
			String sortType = rsconfig.checkOrStoreCachedProperty( rsconfig.getPortletCacheId(), "sorttype" );
			// A non-empty sort attribute is joined with its type, giving an order-by string such
			// as "attr asc".
			if( !sortAttribute.equals( "" ) )
			{
				sortAttribute = sortAttribute + " " + sortType;
			}
			tblRemote = rsconfig.getQueryMboSet( sortAttribute );
		}

		if( tblRemote != null )
		{
			// decide whether to download from a separate download set or
			// from the table bean's own set
			MboSetRemote dnldRemote = null;
			int maxRows = Integer
					.parseInt( WebClientRuntime.getWebClientProperty( "webclient.maxdownloadrows", "-1" ) );
			// default max rows that we should allow when using the actual
			// tablebeanremote
			int dfltMaxRows = Integer
					.parseInt( WebClientRuntime.getWebClientProperty( "webclient.maxselectrows", "200" ) );
			if( control instanceof Table )
			{
				// && binds tighter than ||, so useNPMbo() on its own is enough to pick the table
				// bean's own set, whatever maxRows is.
				if( (maxRows > 0) && (maxRows <= dfltMaxRows) || tableControl.useNPMbo() )
				{
					// webclient.maxdownloadrows is set and not above
					// webclient.maxselectrows, or the table uses a
					// non-persistent set: use the table bean's own set
					dnldRemote = tblRemote;
				} else
				{
					// otherwise use a separate download set
					dnldRemote = tableBean.getRemoteForDownload();

				}
				// Example: with webclient.maxdownloadrows left at -1 and webclient.maxselectrows
				// at 200, a download from the table bean's own persistent set stops after 200
				// rows.
				if( dnldRemote == tblRemote && !(dnldRemote instanceof NonPersistentMboSetRemote) && maxRows <= 0 )
				{
					// downloading from the table bean's own set without a
					// download limit: limit to webclient.maxselectrows
					maxRows = dfltMaxRows;
				}
			} else
			{
				dnldRemote = tblRemote;
			}

			dnldRemote.setDownloadSet( true );
			// A maxRows of zero or less means no row limit.
			boolean checkCount = maxRows > 0;

			// Reading rows by index can move the current position of the table bean's set, so the
			// position is saved here and restored after the loop.
			int savecurrent = tblRemote.getCurrentPosition();
			MboRemote mbo = null;
			int j = 0;
			// Rows are read by index until getMbo returns null, or until maxRows is reached when a
			// limit applies. j is advanced in the finally block, so a row that throws still counts
			// toward the limit and is never retried.
			while( (!checkCount || j < maxRows) && (mbo = dnldRemote.getMbo( j )) != null )
			{
				x = 0;

				writer.beginRow();

				try
				{
					MboValueData[] row = null;
					// A set with pending changes is read with getMboValueData; otherwise the
					// download variant is used.
					if( dnldRemote.toBeSaved() )
					{

						row = mbo.getMboValueData( arrDataAttributes );
					} else
					{
						row = mbo.getMboValueDataForDownload( arrDataAttributes );
					}
					MboValueData mvd;
					String strData = null;
					int maxType = -1;
					for( int k = 0; k < row.length; k++ )
					{
						mvd = row[k];

						// This placeholder attribute is resolved per row to the first class spec
						// value attribute whose data is not empty.
						if( arrDataAttributes[k].equalsIgnoreCase( "{CLASSSPECVALUE}" ) )
						{
							// use the first class spec value attribute that has data
							String attibuteName;
							for( String element : DynamicAttributeComponent.CLASSSPECVALUEATTRIBUTES )
							{
								attibuteName = element;
								mvd = mbo.getMboValueData( attibuteName );
								if( mvd.getData().length() > 0 )
									break;
							}
						}
						if( mvd != null )
						{
							maxType = mvd.getTypeAsInt();
							strData = mvd.getData();

							// Only the first character is checked. An empty string gives -1 here,
							// so it gets no prefix and falls through to the empty-cell branch.
							if( strData.indexOf( "=" ) == 0 )
							{
								// prefix an apostrophe so the value is not read as a formula
								strData = "'" + strData;
							} else if( strData.indexOf( "+" ) == 0 )
							{
								// prefix an apostrophe so the value is not read as a formula
								strData = "'" + strData;
							} else if( strData.indexOf( "-" ) == 0 )
							{
								// prefix an apostrophe so the value is not read as a formula
								strData = "'" + strData;
							} else if( strData.indexOf( "@" ) == 0 )
							{
								// prefix an apostrophe so the value is not read as a formula
								strData = "'" + strData;
							}
							if( strData == null || strData.length() == 0 )
							{
								writer.emitCell( x++, "", 0, null, ctx );
							} else
							{
								// Attribute names are lowercased on both sides, so this lookup
								// matches the keys stored in passwordCols during init.
								if( mvd.isHidden() || passwordCols.get( arrDataAttributes[k].toLowerCase() ) != null )
								{
									writer.emitCell( x++, "XXXXXX", 0, null, ctx ); // redact
																					// hidden
																					// and
																					// password
																					// data
								} else
								{

									if( maxType == 10 )
									{
										// duration: text or numeric, per
										// webclient.downloaddurationastext
										boolean textFormatDuration = WebClientRuntime
												.getWebClientSystemProperty( "webclient.downloaddurationastext", "1" )
												.equals( "1" );
										if( textFormatDuration )
											writer.emitCell( x++, strData, maxType, null, ctx );
										else
											writer.emitCell( x++, mvd.getDataAsDouble(), maxType, null, ctx );

									} else if( maxType == 3 || maxType == 4
											|| maxType == 5 )
									{
										// date-related types: text or date, per
										// webclient.downloaddatetimeastext
										boolean textFormatDate = WebClientRuntime
												.getWebClientSystemProperty( "webclient.downloaddatetimeastext", "1" )
												.equals( "1" );
										if( textFormatDate )
										{
											writer.emitCell( x++, strData, maxType, null, ctx );
										}
										else
											writer.emitCell( x++, mvd.getDataAsDate(), maxType, null, ctx );

									} else if( maxType == 6 )
									{
										writer.emitCell( x++, mvd.getDataAsInt(), maxType, null, ctx );
									} else
									{
										// numeric values are written as
										// doubles, everything else as text
										if( mvd.isNumeric() )
										{
											writer.emitCell( x++, mvd.getDataAsDouble(), maxType, null, ctx );

										} else
										{
											writer.emitCell( x++, strData, maxType, null, ctx );
										}
									}
								}
							}
						} else
						{
							writer.emitCell( x++, "", 0, null, ctx );

						}

						// A comma goes between cells but not after the last one, so n cells give
						// n-1 commas.
						if( k < row.length && k < (row.length - 1) )
							writer.emitComma();
					}
				} catch( Exception dldex )
				{
					// error while downloading just continue with the other
					// records in the table ... note that this may result on a
					// partial download
					System.out.println( "Error occurred when downloading a record for table: " + tableId );
					dldex.printStackTrace();
				} finally
				{
					writer.endRow();
					j++; // continue to next row
				}

			}

			// Clear the download flag set before the loop, on whichever set was read.
			dnldRemote.setDownloadSet( false );
			if( tblRemote != dnldRemote )
			{
				MboSetRemote tocleanup = dnldRemote;
				// A separate download set is walked up through its owners to the topmost set, so
				// cleanup releases the whole chain rather than just the child set.
				while( tocleanup.getOwner() != null )
				{
					tocleanup = tocleanup.getOwner().getThisMboSet();
				}
				tocleanup.cleanup();
			} else
			{
				// we are manipulating the tablebeanremote so we need ot restore
				// it's record position
				tblRemote.moveTo( savecurrent );
			}
		}

		writer.endDocument();

	}

	private void writeXLSXOutputStream()
	{
		try
		{
			// The workbook is parsed again from the bytes the writer put into os, then written to
			// the response.
			XSSFWorkbook wb = new XSSFWorkbook( new ByteArrayInputStream( os.toByteArray() ) );
			wb.write( response.getOutputStream() );
		} catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	private void writeXLSOutputStream()
	{
		try
		{
			// The workbook is parsed again from the bytes the writer put into os, then written to
			// the response.
			HSSFWorkbook wb = new HSSFWorkbook( new ByteArrayInputStream( os.toByteArray() ) );
			wb.write( response.getOutputStream() );
		} catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	private void writeCSVOutputStream()
	{
		try
		{
			// The CSV bytes are copied to the response unchanged.
			os.writeTo( response.getOutputStream() );
		} catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a sanitized table download sheet name for Excel.
	 * 
	 * @return sanitized table download sheet name
	 */
	private String getTableDownloadSheetNameForExcel() throws RemoteException, MXException
	{
		String sheetName = "";
		if( control instanceof Table )
		{
			sheetName = this.tableControl.getTableDownloadSheetName();
		}else {
			sheetName = rsconfig.getProperties().get("label");
		}

		if( sheetName != null )
		{
			// The following characters are not allowed in a sheet name
			sheetName = sheetName.replaceAll( "[\\:?*\\\\\\]\\[//]", "" );

			// Shorten names longer than 31 characters
			if( sheetName.length() > 31 )
				sheetName = sheetName.substring( 0, 30 );

			// Sheet names must not begin with an apostrophe (')
			if( sheetName.startsWith( "'" ) )
				sheetName = sheetName.substring( 1 );

			// Sheet names must not end with an apostrophe (')
			if( sheetName.endsWith( "'" ) )
				sheetName = sheetName.substring( 0, sheetName.length() - 1 );
		}

		return sheetName;
	}
}
