/*
 * Web-service facade that exposes inspection form and result operations by delegating each call to
 * the remote object that the framework resolves from its key. changeResultStatusMobile adds work
 * of its own: it saves the result's meter field results and turns the first failed reading into an
 * exception for the caller. The other methods only forward their arguments and, in some cases,
 * print a trace line.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import javax.jws.WebMethod;

import psdi.iface.webservices.action.GET;
import psdi.iface.webservices.action.SigOption;
import psdi.iface.webservices.action.WSMbo;
import psdi.iface.webservices.action.WSMboKey;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class InspectionService extends AppService implements InspectionServiceRemote {
        
        /**
         * The no-argument form runs with the server left unset; the other form passes it to
         * AppService.
         */
        public InspectionService() throws RemoteException {
        }

        public InspectionService(MXServer mxServer) throws RemoteException {     
            super(mxServer);
        }
                
       @WebMethod 
       @SigOption("STATUS")
       public void changeFormStatus(@WSMboKey("INSPECTIONFORM") InspectionFormRemote inspForm, String status) throws MXException, RemoteException
       {
           System.out.println("here at changeFormStatus method. Changins status to "+status.toString());
           inspForm.changeFormStatus(status);
       }
       
       /**
        * A status change that fails reaches the caller with its error. A meter reading that fails
        * leaves the status as it is and shows in its field result's ERRORFLAG and ERRORMESSAGE.
        */
       @WebMethod
       @SigOption("STATUS")
       public void changeResultStatus(@WSMboKey("INSPECTIONRESULT") InspectionResultRemote inspResult, String status) throws MXException, RemoteException
       {
           // The status change is left to the result object, including meter posting and the
           // parent cascade.
           inspResult.changeResultStatus(status);
       }
       
       @WebMethod
       @SigOption("STATUS")
       public void changeResultStatusMobile(@WSMboKey("INSPECTIONRESULT") InspectionResultRemote inspResult, String status) throws MXException, RemoteException
       {

           // The finally block runs whether or not the status change threw, so field-result error
           // flags are saved in both cases. An exception thrown inside finally replaces any
           // exception from the try.
           try {
                inspResult.changeResultStatus(status);
           }finally
           {
               MboSetRemote inspFieldResultSet = inspResult.getMboSet("INSPFIELDRESULTMET");
        
                inspFieldResultSet.setOrderBy("entereddate");
                // Saving writes the ERRORFLAG and ERRORMESSAGE values set during meter posting.
                inspFieldResultSet.save();
               //check for error for the result
               if (!inspFieldResultSet.isEmpty())
               {
                   for (int i =0; i<inspFieldResultSet.count(); i++)
                   {
                       MboRemote inspFieldResult = inspFieldResultSet.getMbo(i);                    

                       // Only flag values other than null, 0 and 2 count as failures. The first
                       // failing field result stops the loop, so later failures are not reported.
                       if (!inspFieldResult.isNull("ERRORFLAG") && inspFieldResult.getInt("ERRORFLAG") != 0 && inspFieldResult.getInt("ERRORFLAG") != 2)
                       {                            
                           // Keeps the stored message without its first ten characters and its
                           // last one. The message must therefore be at least 11 characters long,
                           // or substring throws.
                           String message = inspFieldResult.getString("ERRORMESSAGE").substring(10,inspFieldResult.getString("ERRORMESSAGE").length()-1);
                           
                           MboSetRemote inspFormSet = inspResult.getMboSet("INSPECTIONFORM");
                           MboRemote inspForm = inspFormSet.getMbo(0);
                           
                           // The error text is the form name, a hyphen, the meter name, then the
                           // trimmed message; form X and meter M1 give "X-M1" followed by that
                           // text.
                           Object[] params = {inspForm.getString("name").concat("-"+inspFieldResult.getString("metername")).concat(message)};
                           throw new MXApplicationException("configure", "BlankMsg", params);
                                                     
                       }
                   }
               }
           }
       }

       @WebMethod
       @SigOption("STATUS")
       public void updateAssetLocMeter(@WSMboKey("INSPECTIONRESULT") InspectionResultRemote inspResult,
               String referenceobject,
               String referenceobjectid,
               String asset,
               String location,
               String siteid,
               String orgid,
               String inspformnum,
               String resultnum) throws MXException, RemoteException
       {
           
           
           System.out.println("here at updateAssetLocMeter method. Updating asset / location meter readings");
           
           // Arguments are passed through unchanged to the query-driven meter update on the
           // result.
           inspResult.updateAssetLocMeter(referenceobject,
                                                referenceobjectid,
                                                asset,
                                                location,
                                                siteid,
                                                orgid,
                                                inspformnum,
                                                resultnum);
       }
       
       @WebMethod
       @GET
       @WSMbo(name="INSPECTIONFORM")
       public MboRemote getRevision(@WSMboKey("INSPECTIONFORM") InspectionFormRemote inspForm) throws MXException, RemoteException
       {
            System.out.println("Getting revision for "+inspForm.getString("name"));
            // Returns whatever initRevision gives back, exposed to the service as an
            // INSPECTIONFORM record.
            return inspForm.initRevision();
       }

}
