/*
 * Stores an image either in the record's own "image" column or, when property mxe.imglibcosstore
 * is "1", in an object-store bucket named by imguri and endpointname. add ties the record to its
 * owner through refobject and refobjectid and generates imglibid. In object-store mode
 * storeImageData only holds the bytes in extRepoImageData; save uploads them before the record is
 * saved. appValidate passes stored and held bytes to OslcUtils.fileVirusScanner. copyImageTo reads
 * this record's bytes, locally or through a router endpoint, into a new record for another owner
 * via saveImage and setImageData.
 */
package psdi.app.system;

import com.ibm.tivoli.maximo.cos.COSApi;
import com.ibm.tivoli.maximo.cos.COSApiFactory;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.app.item.ToolItem;
import psdi.app.serviceitem.ServiceItem;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 Designed to hold the image

 @see	psdi.app.system.ImgLibSet
 */

public class ImgLib extends Mbo implements ImgLibRemote {

	static final long serialVersionUID = -8133679206882304474L;
	/**
	 * Bytes waiting for upload in object-store mode; null means nothing is pending, so save and
	 * appValidate skip them.
	 */
	private byte[] extRepoImageData = null;


	/**
     * ImgLib
	 *
	 * This constructor should be used when creating a new image library entry.
	 *
	 * @param	MboSet	ImgLib MboSet
	 * @return	None
	 * @throws	RemoteException
	 */
    public ImgLib(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * add
     *
     * This function sets the referenced object and its id from the owner
     * and generates the unique image library id.
     *
     * @param	None
     * @return	None
     * @throws	MXException, RemoteException
     */
    public void add() throws MXException, RemoteException
    {
    	super.add();

        MboRemote ownerMbo = this.getOwner();

        // Service and tool items are filed under the object name ITEM rather than their own.
        if (ownerMbo instanceof ServiceItem || ownerMbo instanceof ToolItem)
        {
        	this.setValue("refobject", "ITEM", 11L);
        }
        else
        {
        	this.setValue("refobject", ownerMbo.getName(), 11L);
        }

        // refobjectid is filled only for a persistent owner set, so a record under a
        // non-persistent owner keeps no owner id.
        if (ownerMbo.getThisMboSet().getMboSetInfo().isPersistent())
        {
        	this.setValue("refobjectid", ownerMbo.getUniqueIDValue(), 11L);
        }

        MboValue mvImgLibID = this.getMboValue("imglibid");
        mvImgLibID.generateUniqueID();
    }

    public void appValidate() throws MXException, RemoteException
    {
    	String fileName = this.getString("imagename");
    	byte[] image = this.getBytes("image");

    	// Scan image data that is stored directly in the database
    	if(!isNull("image") && (isNull("imguri") || isNull("endpointname")))
    	{
            InputStream in = new ByteArrayInputStream(image);
            OslcUtils.fileVirusScanner(fileName, in);
    	}

    	// Scan image data held for upload to the object store
    	if(extRepoImageData != null)
    	{
            OslcUtils.fileVirusScanner(fileName, new ByteArrayInputStream(extRepoImageData));
    	}
    }

	private byte[] loadImage() throws RemoteException, MXException {
    	byte[] imgBytes = null;
    	// The image column takes priority; with no image and either reference field empty the
    	// method returns null.
    	if(!isNull("image")) {
    		imgBytes = this.getBytes("image");
    	}
    	else if(!isNull("imguri") && !isNull("endpointname")) {
    		String imageuri = this.getString("imguri");
    		String endpointname = this.getString("endpointname");
    		imgBytes = loadImageFromExternal(imageuri, endpointname);
    	}
    	return imgBytes;
	}

	private byte[] loadImageFromExternal(String imageURI, String endpointname) throws RemoteException, MXException {
		RouterHandler handler = Router.getHandler(endpointname);
		Map<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("URL", imageURI);
        // The handler receives the image URI under the "URL" metadata key and returns the fetched
        // bytes.
        return handler.invoke(metaData, null);
	}

	public void copyImageTo(MboRemote mboOwner) throws RemoteException, MXException {
		SqlFormat sqlf1 = new SqlFormat(mboOwner.getUserInfo(),"refobject=:1 and refobjectid=:2");
		sqlf1.setObject(1,"ALN", mboOwner.getName());
		sqlf1.setObject(2,mboOwner.getName(), mboOwner.getUniqueIDName(),"" + mboOwner.getUniqueIDValue());
		MboSetRemote imgSet = mboOwner.getMboSet("$image", "imglib", sqlf1.format());
		// At most one image per owner is allowed through this path, so an existing one stops the
		// copy.
		if(imgSet.moveFirst() != null) {
			throw new MXApplicationException("oslc","imageexists");
		}

		MboRemote img = imgSet.add();
		saveImage(img, loadImage());
	}

	public void saveImage(MboRemote img, byte actionData[]) throws RemoteException, MXException {
		String imguri = "";
		String endpointname = "";
		String imgName = this.getString("imagename");
		String mimeType = this.getString("mimetype");

		if(imgName != null) {
			img.setValue("imagename", imgName);
		}
		if(mimeType != null) {
			img.setValue("mimetype", mimeType);
		}

		setImageData(img, actionData);
	}

	public void setImageData(MboRemote img, byte actionData[]) throws RemoteException, MXException {
		String propVal = MicUtil.getProperty("mxe.imglibcosstore");
		// Only the exact string "1" selects the object store; null or any other value writes the
		// bytes to the image column.
		if (propVal != null && propVal.equals("1")) {
			writeToObjectStore(img, actionData);
		} else {
			img.setValue("image", actionData);
		}
	}
	private void writeToObjectStore(MboRemote img, byte[] actionData) throws RemoteException, MXException {
		COSApi cosAPI = COSApiFactory.getCOSApi();
		String bucketName = MicUtil.getProperty("mxe.cosimgbucketname");
		if (bucketName == null) {
			bucketName = "maximg";
		}

		if (MXServer.isMTEnabled()) {
			// With multi-tenancy the bucket is suffixed per tenant, for example "maximg" becomes
			// "maximg-" plus the tenant context.
			bucketName = bucketName + "-" + MXServer.getTenantContext();
		}

		boolean result = cosAPI.doesBucketExist(bucketName);
		if (!result) {
			cosAPI.createBucket(bucketName);
		}

		// The object key is refobject, a hyphen and refobjectid, for example "ITEM-42", so both
		// must already be set on img; imguri then becomes "maximg/ITEM-42".
		cosAPI.uploadFile(bucketName, getFileName(img), img.getString("mimetype"), actionData);
		img.setValue("imguri",bucketName + "/" + getFileName(img));
		// "COS" is the endpoint name loadImageFromExternal later hands to Router.getHandler.
		img.setValue("endpointname", "COS");
	}

	public void storeImageData(byte[] actionData) throws RemoteException, MXException {
		String propVal = MicUtil.getProperty("mxe.imglibcosstore");
		if (propVal != null && propVal.equals("1")) {
			extRepoImageData = actionData;
		} else {
			setValue("image", actionData);
		}
	}

	protected void save() throws MXException, RemoteException {
		if(extRepoImageData != null) {// In case the extRepo is cos
			// Uploading first lets the imguri and endpointname values it sets be written by
			// super.save in the same save.
			writeToObjectStore(this, extRepoImageData);
		}
		super.save();
	}

	private String getFileName(MboRemote img) throws RemoteException, MXException {
		return img.getString("refobject") + "-" + img.getLong("refobjectid");
	}
}
