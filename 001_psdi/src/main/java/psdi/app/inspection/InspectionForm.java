/*
 * Business object for an inspection form. It stamps creation and change data, copies a form with
 * its questions, cascade options and scripts, builds revisions, and runs status changes.
 * initRevision sets copyRevision around duplicate, which copies the children and remaps cascade
 * option field numbers through processFieldIDs and convertIDs. On activation, changeFormStatus
 * adds missing script actions, rejects circular cascade options through detectCircularReference
 * and verifyPathDown (which share circularDetected and circularPath), and may update pending
 * results and start background audio conversion. save links a revision to the highest earlier
 * revision of the same form.
 */
package psdi.app.inspection;

import com.ibm.ism.script.autoscript.AutoScriptSetRemote;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class InspectionForm extends StatefulMbo implements InspectionFormRemote
{
	/**
	 * Static, so one set is shared by every InspectionForm in the server; loadSkipFieldCopyHashSet
	 * fills it with three names and clearSkipCopyFields empties it.
	 */
	protected static Set<String> skipFieldCopy = new HashSet<String>();
	/**
	 * Static companion of skipFieldCopy, set true when the set is loaded and false when it is
	 * cleared.
	 */
	protected static boolean isHashSetLoaded = false;
	/**
	 * Class Constructor
	 * 
	 * @param ms
	 *            Mbo Set that owns this Mbo
	 * 
	 * @see psdi.mbo.MboServerInterface
	 * 
	 * @exception RemoteException
	 *                if an RMI error occurs
	 */
	public InspectionForm(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Initializes the values for OrgId, SiteID, Status, DateCreated,
	 * CreatedBy.
	 * 
	 * @see psdi.mbo.Mbo#add()
	 */
	public void add() throws MXException, RemoteException
	{
		// New forms start in the external value of the DRAFT status of the INSPECTFORMSTATUS list,
		// with the inserting org and site and the current server date and user.
		setValue("ORGID", getInsertOrganization(), 11L);
		setValue("SITEID", getInsertSite(), 11L);
		setValue("STATUS", getTranslator().toExternalDefaultValue("INSPECTFORMSTATUS", "DRAFT", this), 11L);
		setValue("createdate", MXServer.getMXServer().getDate(), NOACCESSCHECK);
		setValue("createdby", getUserInfo().getUserName(), NOACCESSCHECK);

	}

	/**
	 * Per instance: modify stamps the change date and user only on its first call for this object.
	 */
	boolean isModified = false;
	/**
	 * Shared between detectCircularReference and verifyPathDown; set true by verifyPathDown when a
	 * cycle or over-deep chain is found.
	 */
	boolean circularDetected = false;
	/**
	 * Comma-separated field numbers of the chain being checked, later split to build the error
	 * message.
	 */
	String circularPath = null;

	public void modify() throws MXException, RemoteException
	{
		// Later modifications of the same object keep the first stamp, since the flag is never
		// reset here.
		if (!isModified)
		{
			isModified = true;
			setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
			setValue("CHANGEBY", getUserInfo().getUserName(), NOACCESSCHECK);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see psdi.mbo.StatefulMbo#appValidate()
	 */
	@Override
	public void appValidate() throws MXException, RemoteException
	{
		super.appValidate();
	}

	/**
	 * Generates a new inspectform number for this inspectform.
	 */
	public void generateAutoKey() throws RemoteException, MXException
	{
		// A key can be generated only for a record not yet saved; otherwise an access error naming
		// this object is raised.
		if (toBeAdded())
		{
			MboValue pk = getMboValue("inspformnum");
			pk.autoKey();
		}
		else
		{
			Object arguments[] =
				{ this.getName() };
			throw new MXAccessException("access", "CantGenAutoKey", arguments);
		}
	}

	/** The REVISION of the revision that initRevision is making, while it duplicates this form. */
	private Integer copyRevision = null;

	public MboRemote duplicate() throws MXException, RemoteException
	{
		isHashSetLoaded = false;
		if (!isHashSetLoaded)
		{
			loadSkipFieldCopyHashSet();
		}
		// copy() leaves out STATUS, REVISION and HASREVISION, because skipCopyField returns true
		// for them.
		MboRemote newInspectionMbo = this.copy();
		// A revision takes its number before its questions, fields and options are copied, so
		// that they are copied under it.
		if (copyRevision != null)
		{
			// Set before the children are copied, so a revision's questions, fields and cascade
			// options are created under the new revision number.
			newInspectionMbo.setValue("REVISION", copyRevision, 11L);
		}
		MboSetRemote insQuestionSetRemote = this.getMboSet("INSPQUESTION");
		MboSetRemote insQuestionSetCopy = newInspectionMbo.getMboSet("INSPQUESTION");
		// Copies the questions, then pairs each copy with its source by index to copy the fields;
		// this relies on both sets holding the same questions in the same order.
		insQuestionSetRemote.copy(insQuestionSetCopy);

		if (insQuestionSetCopy.getSize() > 0)
		{
			for (int i = 0; i < insQuestionSetCopy.getSize(); i++)
			{

				((InspQuestion) insQuestionSetCopy.getMbo(i)).copyFields(insQuestionSetRemote.getMbo(i),
						insQuestionSetCopy.getMbo(i));
			}

		}

		MboSetRemote inspCascadeSetRemote = this.getMboSet("INSPCASCADEOPTION");
		MboSetRemote inspCascadeSetCopy = newInspectionMbo.getMboSet("INSPCASCADEOPTION");
		// The copied cascade options still name the source form's fields; processFieldIDs rewrites
		// them to the copied fields, so the questions and fields must be copied first.
		inspCascadeSetRemote.copy(inspCascadeSetCopy);
		processFieldIDs(newInspectionMbo, inspCascadeSetCopy);

		MboSetRemote inspScriptsSetRemote = this.getMboSet("INSPFORMSCRIPT");
		MboSetRemote inspScriptsSetCopy = newInspectionMbo.getMboSet("INSPFORMSCRIPT");
		// Scripts are copied without any rewriting.
		inspScriptsSetRemote.copy(inspScriptsSetCopy);

		return newInspectionMbo;
	}

	// Process cascade options
	public MboSetRemote processFieldIDs(MboRemote newInspectionMbo, MboSetRemote cascadeOpt) throws MXException,
			RemoteException
	{

		// For each option the source field is always converted; the target only when it is not
		// empty.
		for (int i = 0; i < cascadeOpt.count(); i++)
		{
			MboRemote currentCO = cascadeOpt.getMbo(i);
			// process src fields
			String[] convertionresponse = convertIDs(newInspectionMbo, currentCO.getString("SRCFIELD"));
			currentCO.setValue("srcField", convertionresponse[0]);
			currentCO.setValue("srcquestion", convertionresponse[1]);

			// process target fields
			String targetField = currentCO.getString("TGTFIELD");
			// An empty target keeps both null entries, so tgtField and tgtQuestion are cleared on
			// the copy.
			convertionresponse = new String[]
				{ null, null };
			if (!targetField.isEmpty() && targetField.length() != 0)
			{
				convertionresponse = convertIDs(newInspectionMbo, targetField);

			}
			currentCO.setValue("tgtField", convertionresponse[0], 11L);
			currentCO.setValue("tgtQuestion", convertionresponse[1], 11L);

		}
		return cascadeOpt;
	}

	public String[] convertIDs(MboRemote newInspectionMbo, String Fieldnum) throws RemoteException, MXException
	{
		// Holds the new field number in slot 0 and the new question number in slot 1; a slot stays
		// null when no match is found.
		String[] response = new String[2];
		String previousForm = null;
		String previousQuestionNum = null; // Old question numbers;
		Integer previousRevision = 0; // Old Revision Number
		Integer previousFieldSequence = 0;
		String previousQuestionDescription = null;
		Double previousQuestionSequence = 0.0;
		String newFieldNum = null;
		String newQuestionNum = null;
		String orgid = this.getString("ORGID");

		// Get form number and revision associated with field number
		SqlFormat sqf1 = new SqlFormat("inspfieldnum = :1 and orgid=:2");
		sqf1.setObject(1, "INSPFIELD", "INSPFIELDNUM", Fieldnum);
		sqf1.setObject(2, "INSPFIELD", "ORGID", orgid);

		// Looks up the old field by number within the form's org to learn its question and its
		// SEQUENCE.
		MboSetRemote previousFieldSet = this.getMboSet("$PREVIOUSFIELDSET", "INSPFIELD", sqf1.format());
		MboRemote previousField = previousFieldSet.getMbo(0);

		previousForm = previousField.getString("INSPFORMNUM");
		previousRevision = previousField.getInt("REVISION");
		previousQuestionNum = previousField.getString("inspquestionnum");
		previousFieldSequence = previousField.getInt("SEQUENCE");

		// Get question number
		SqlFormat sqf2 = new SqlFormat("inspquestionnum = :1 and orgid=:2");
		sqf2.setObject(1, "INSPQUESTION", "INSPQUESTIONNUM", previousQuestionNum);
		sqf2.setObject(2, "INSPFIELD", "ORGID", orgid);
		// The old question's GROUPSEQ is the key used to find the matching question in the copied
		// form.
		MboSetRemote previousQuestionSet = this.getMboSet("$PREVIOUSQUESTIONSET", "INSPQUESTION", sqf2.format());
		
		MboRemote previousQuestion = previousQuestionSet.getMbo(0);
		previousQuestionSequence = previousQuestion.getDouble("GROUPSEQ");
		previousQuestionDescription = previousQuestion.getString("DESCRIPTION");

		// Get question in new Inspection
		MboSetRemote newQuestionSet = newInspectionMbo.getMboSet("INSPQUESTION");
		// Declared outside the loop so that after the break it still indexes the matching
		// question, whose fields are read below.
		int i = 0;
		for (i = 0; i < newQuestionSet.count(); i++)
		{
			// Example: an old field with SEQUENCE 3 on a question with GROUPSEQ 2.0 maps to the
			// field with SEQUENCE 3 on the copied question whose GROUPSEQ is 2.0.
			if (newQuestionSet.getMbo(i).getDouble("GROUPSEQ") == previousQuestionSequence.doubleValue())
			{
				newQuestionNum = newQuestionSet.getMbo(i).getString("INSPQUESTIONNUM");
				response[1] = newQuestionNum;
				break;
			}
		}

		MboSetRemote newFieldSet = newQuestionSet.getMbo(i).getMboSet("INSPFIELD");
		for (i = 0; i < newFieldSet.count(); i++)
		{

			if (newFieldSet.getMbo(i).getInt("SEQUENCE") == previousFieldSequence.intValue())
			{
				newFieldNum = newFieldSet.getMbo(i).getString("INSPFIELDNUM");
				response[0] = newFieldNum;
				break;
			}
		}

		return response;
	}

	/**
	 * Checks if the inspection form can be deleted ...
	 * 
	 * @see psdi.mbo.StatefulMboSet#canDelete()
	 */
	public void canDelete() throws MXException, RemoteException
	{
		// The status is translated to its internal value so that any synonym of pending revision
		// counts as PNDREV.
		String status = this.getTranslator().toInternalString("INSPECTFORMSTATUS", this.getString("STATUS"), this);
		Boolean hasRevision = this.getBoolean("HASREVISION");
		// A form with HASREVISION set can be deleted only while it is itself in pending revision
		// status.
		if (hasRevision) // if the form has a revision and is not in status pending revision
							// it gets error
		{
			if (!status.equalsIgnoreCase("PNDREV"))
			{
				throw new MXApplicationException("jobplan", "cannotdeleterevised");
			}
		}

	}

	/**
	 * Deletes the inspection form plan.
	 */
	public void delete(long accessModifier) throws MXException, RemoteException
	{

		// Status, original form number and org are read before the delete so they are still
		// available for the follow-up below.
		String status = this.getTranslator().toInternalString("INSPECTFORMSTATUS", this.getString("STATUS"), this);
		String originalFormNum = this.getString("originalformnum");
		String orgid = this.getString("orgid");
		try
		{

			super.delete(accessModifier);

			MboSetRemote statusSet = this.getMboSet("INSPECTIONFORMSTATUS");
			// Status history, questions, scripts and cascade options are all deleted without
			// access checks, then everything is saved.
			statusSet.deleteAll(NOACCESSCHECK);

			MboSetRemote InspectionQuestionSet = this.getMboSet("INSPQUESTION");
			InspectionQuestionSet.deleteAll(NOACCESSCHECK);

			MboSetRemote inspScriptsSet = this.getMboSet("INSPFORMSCRIPT");
			inspScriptsSet.deleteAll(NOACCESSCHECK);

			MboSetRemote answerSet = this.getMboSet("INSPCASCADEOPTION");
			answerSet.deleteAll(NOACCESSCHECK);

			save();

			// Deleting a pending revision clears HASREVISION on the highest remaining revision of
			// the same original form that is not in pending revision; the internal status is
			// compared case-sensitively here.
			if (status.equals("PNDREV"))
			{
				String externalRevisedStatus = getTranslator().toExternalDefaultValue("INSPECTFORMSTATUS",
						"REVISED", this);
				SqlFormat sqf = new SqlFormat("inspformnum=:1 and orgid=:2 and status=:3");
				sqf.setObject(1, "INSPECTIONFORM", "INSPFORMNUM", originalFormNum);
				sqf.setObject(2, "INSPECTIONFORM", "ORGID", orgid);
				sqf.setObject(3, "INSPECTIONFORM", "STATUS", externalRevisedStatus);
				MboSetRemote inspFormSet = this.getMboSet("$INSPECTIONFORM", "INSPECTIONFORM", sqf.format());
				String externalPNDREVStatus = getTranslator().toExternalDefaultValue("INSPECTFORMSTATUS", "PNDREV",
						this);
				SqlFormat sqf2 = new SqlFormat("inspformnum=:1 and orgid=:2 and status!=:3");
				sqf2.setObject(1, "INSPECTIONFORM", "INSPFORMNUM", originalFormNum);
				sqf2.setObject(2, "INSPECTIONFORM", "ORGID", orgid);
				sqf2.setObject(3, "INSPECTIONFORM", "STATUS", externalPNDREVStatus);
				MboSetRemote inspFormSet2 = this.getMboSet("$INSPECTIONFORM2", "INSPECTIONFORM", sqf2.format());
				// Ordering by revision descending and then resetting makes getMbo(0) the highest
				// revision.
				inspFormSet2.setOrderBy("revision desc");
				inspFormSet2.reset();
				inspFormSet2.getMbo(0).setValue("HASREVISION", false);
			}

		}

		catch (MXException e)
		{
			throw e;
		}
	}

	public void changeFormStatus(String status) throws MXException, RemoteException
	{

		String currentStatus = this.getString("STATUS");

		// The comparison is against the stored STATUS value and ignores case; an equal value means
		// nothing is done.
		if (currentStatus.equalsIgnoreCase(status))
		{
			return;
		}

		try
		{
			// The status is upper-cased before it is passed to changeStatus and before the ACTIVE
			// checks below.
			status = status.toUpperCase();
			super.changeStatus(status, MXServer.getMXServer().getDate(), "", 0L);
			if (status.compareToIgnoreCase("ACTIVE") == 0)
			{
				MboSetRemote scriptSet = this.getMboSet("INSPFORMSCRIPT");
				if (!scriptSet.isEmpty())
				{
					MboRemote formscript = null;
					// Walks the scripts until getMbo returns null past the end.
					for (int s = 0; (formscript = scriptSet.getMbo(s)) != null; s++)
					{
						// The script name is split on dots: the second part is taken as the
						// integration object and the third as the action, so the name needs at
						// least three parts; "A.B.C" gives object B and action C.
						String[] scriptName = formscript.getString("AUTOSCRIPT").split("\\.");
						String actionName = scriptName[2];
						String intObject = scriptName[1];
						SqlFormat actionSqf = new SqlFormat("intobjectname=:1 and impltype='script' and name=:2");
						actionSqf.setObject(1, "OSOSLCACTION", "INTOBJECTNAME", intObject);
						actionSqf.setObject(2, "OSOSLCACTION", "NAME", actionName);
						MboSetRemote osOslcActionSet = this.getMboSet("$OSOSLCACTION", "OSOSLCACTION",
								actionSqf.format());
						// Only when no script action with that object and name exists is a new one
						// created, described with the script's description.
						if (osOslcActionSet.count() == 0)
						{
							SqlFormat scriptSqf = new SqlFormat("autoscript=:1");
							scriptSqf.setObject(1, "AUTOSCRIPT", "AUTOSCRIPT", formscript.getString("AUTOSCRIPT"));
							// The set name carries the loop index, so each script gets its own
							// lookup set.
							MboSetRemote autoScriptSet = this.getMboSet("$AUTOSCRIPTSET" + s, "AUTOSCRIPT",
									scriptSqf.format());
							String scriptDescription = autoScriptSet.getMbo(0).getString("DESCRIPTION");
							autoScriptSet.close();
							autoScriptSet.clear();
							autoScriptSet.setWhere("");
							autoScriptSet = null;
							SqlFormat intObjectSqf = new SqlFormat("intobjectname=:1");
							intObjectSqf.setObject(1, "MAXINTOBJECT", "INTOBJECTNAME", intObject);
							MboSetRemote newMaxIntObjectSet = this.getMboSet("$MAXINTOBJECT", "MAXINTOBJECT",
									intObjectSqf.format());
							MboSetRemote newOslcActionSet = newMaxIntObjectSet.getMbo(0).getMboSet("OSOSLCACTION");
							MboRemote newOslcAction = newOslcActionSet.add();
							newOslcAction.setValue("DESCRIPTION", scriptDescription, 11L);
							newOslcAction.setValue("IMPLTYPE", "script", 11L);
							newOslcAction.setValue("SCRIPTNAME", formscript.getString("AUTOSCRIPT"), 11L);
							newOslcAction.setValue("NAME", actionName, 11L);
							// Saving the integration object set stores the new action.
							newMaxIntObjectSet.save();

							try
							{
								// Any exception here is printed and ignored, so activation carries
								// on.
								AutoScriptSetRemote xscriptSet = (AutoScriptSetRemote) this.getMboSet(
										"$AUTOSCRIPTSET", "AUTOSCRIPT", scriptSqf.format());
								xscriptSet.setWhere(scriptSqf.format());
								xscriptSet.reset();
								xscriptSet.commit();

							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

					}
				}
			}
			if (status.compareToIgnoreCase("ACTIVE") == 0)
			{
				// Reject circular cascade options
				MboSetRemote cascadeoptSet = this.getMboSet("INSPCASCADEOPTION");
				// Options are ordered by source field before the cycle check; any cycle raises
				// circularDependencyDetected with the field labels from detectCircularReference.
				cascadeoptSet.setOrderBy("srcfield");
				String[] response = detectCircularReference(cascadeoptSet);
				if (response != null)
				{
					throw new MXApplicationException("scheduler", "circularDependencyDetected", response);
				}

			}

			// code block to update pending results on change status
			String propUpdatePending = MXServer.getMXServer().getProperty(
					"mxe.app.inspection.UpdatePendingResults");
			int currentRevision = this.getInt("REVISION");

			// Pending results take this revision number only for revision 2 or higher, when the
			// property mxe.app.inspection.UpdatePendingResults is "1" and the form is being
			// activated.
			if (currentRevision > 1 && propUpdatePending != null && !propUpdatePending.trim().isEmpty()
					&& propUpdatePending.compareToIgnoreCase("1") == 0
					&& status.compareToIgnoreCase("ACTIVE") == 0)

			{
				MboSetRemote existingResultSet = this.getMboSet("PENDINGINSPECTIONRESULT");
				if (existingResultSet.count() > 0)
				{
					for (MboRemote currentResult = existingResultSet.moveFirst(); currentResult != null; currentResult = existingResultSet
							.moveNext())
					{

						currentResult.setValue("Revision", currentRevision);

					}
				}
			}
			// For audio-guided forms a probe call is sent to the text-to-speech router handler
			// with a fixed sample; any MXException from it becomes an InvalidEndPoint error naming
			// that handler.
			if (status.compareToIgnoreCase("ACTIVE") == 0 && this.getBoolean("AUDIOGUIDED"))
			{
				try
				{
					Map<String, Object> inputTTSData = new HashMap<String, Object>();
					inputTTSData.put("langcode", "EN");
					inputTTSData.put("text", "TEST");
					RouterHandler ttsHandler = Router.getHandler("WATSONTTS");
					ttsHandler.invoke(inputTTSData, null);
				}
				catch (MXException e)
				{

					String[] params = new String[]
						{ "WATSONTTS" };
					throw new MXApplicationException("iface", "InvalidEndPoint", params);
				}
				// The form is saved before the background thread starts; errors from the
				// conversion are printed in the thread and never reach this caller.
				super.save();
				// Asynchronous conversion of text to audio.
				Runnable convertAudioinBackground = new convertAudioinBackground(this);

				new Thread(convertAudioinBackground).start();
			}

		}
		catch (Throwable thrownObject)
		{
			throw thrownObject;
		}

	}

	String[] detectCircularReference(MboSetRemote cascadeoptSet) throws MXException, RemoteException
	{

		// Source and target field numbers are copied into parallel arrays so verifyPathDown can
		// walk them without reading the set again.
		String src[] = new String[cascadeoptSet.count()];
		String tgt[] = new String[cascadeoptSet.count()];
		for (int x = 0; x < cascadeoptSet.count(); x++)
		{
			src[x] = cascadeoptSet.getMbo(x).getString("SRCFIELD");
			tgt[x] = cascadeoptSet.getMbo(x).getString("TGTFIELD");
		}

		for (int x = 0; x < cascadeoptSet.count(); x++)
		{

			MboRemote optionMbo = cascadeoptSet.getMbo(x);
			// circularDetected and circularPath are instance fields shared with verifyPathDown.
			// The flag and path are reset for each starting option.
			circularDetected = false;
			// Each option starts a fresh check, with the path seeded by its own source and target.
			circularPath = optionMbo.getString("SRCFIELD") + "," + optionMbo.getString("TGTFIELD");

			verifyPathDown(optionMbo.getString("SRCFIELD"), optionMbo.getString("TGTFIELD"), 0, src, tgt, null);

			if (circularDetected)
			{

				String[] param =
					{ null, null };
				// The path labels become two message parameters: every entry but the last, joined
				// by ", ", and then the last one; "F1,F2" gives the label of F1 and the label of
				// F2.
				String[] path = circularPath.split(",");
				String msgp0 = null;
				int e = 0;
				for (e = 0; e < path.length - 1; e++)
				{
					if (e == 0)
					{
						msgp0 = fieldInfoSequence(path[e]);
					}
					else
					{
						msgp0 += ", " + fieldInfoSequence(path[e]);
					}

				}
				param[0] = msgp0;
				param[1] = fieldInfoSequence(path[e]);
				return param;

			}
		}
		// Null means no option leads back to its start.
		return null;
	}

	/**
	 * Recursive walk: levels counts the depth, and each option whose source equals previous is
	 * followed to its target.
	 */
	void verifyPathDown(String originalsrc, String previous, int levels, String src[], String tgt[], String next)
			throws RemoteException, MXException
	{

		boolean exist = false;
		int z = 0;
		levels++;
		for (z = 0; z < src.length; z++)
		{
			if (src[z].equals(previous))
			{
				exist = true;

				if (exist)
				{
					if (levels <= 99)
					{
						// A chain stops as circular when an option's source or target is the
						// starting source, or its source equals its own target. Example: with A→B
						// and B→A, starting at A the option B→A has target A, so a cycle is
						// flagged with path "A,B".
						if (!src[z].equals(originalsrc) && !tgt[z].equals(originalsrc) && !src[z].equals(tgt[z]))
						{
							if (levels == 1)
							{
								circularPath = originalsrc + "," + src[z];
							}
							else if (!circularPath.contains(src[z]))
							{
								circularPath += "," + src[z];
							}
							verifyPathDown(originalsrc, tgt[z], levels, src, tgt, next);
						}
						else
						{
							circularDetected = true;
						}
					}
					else
					{
						// nesting deeper than 99 levels is treated as circular
						circularDetected = true;
					}
				}
				else
				{
					circularDetected = false;
				}

			}

		}
	}

	/**
	 * Builds a label from the question part, a dot, and the field SEQUENCE padded to two digits:
	 * field 3 on an ungrouped question with SEQUENCE 2 gives "2.03".
	 */
	String fieldInfoSequence(String fieldNum) throws RemoteException, MXException
	{

		// Fresh sets are taken from the server with this user's info and filtered only by number,
		// not through this form's relationships.
		MboSetRemote fieldSet = MXServer.getMXServer().getMboSet("INSPFIELD", this.getUserInfo());
		SqlFormat fieldSqf = new SqlFormat("inspfieldnum=:1");
		fieldSqf.setObject(1, "INSPFIELD", "INSPFIELDNUM", fieldNum);
		fieldSet.setWhere(fieldSqf.format());
		fieldSet.reset();

		MboSetRemote questionSet = MXServer.getMXServer().getMboSet("INSPQUESTION", this.getUserInfo());
		SqlFormat questionSqf = new SqlFormat("inspquestionnum=:1");
		questionSqf.setObject(1, "INSPQUESTION", "INSPQUESTIONNUM", fieldSet.getMbo(0).getString("inspquestionnum"));
		questionSet.setWhere(questionSqf.format());
		questionSet.reset();

		String questioninfo = null;
		// Ungrouped questions, with an empty GROUPID, use SEQUENCE; grouped ones use GROUPSEQ.
		if (questionSet.getMbo(0).getString("GROUPID").isEmpty())
		{
			questioninfo = questionSet.getMbo(0).getString("SEQUENCE");
		}
		else
		{
			questioninfo = questionSet.getMbo(0).getString("GROUPSEQ");
		}
		return questioninfo + "." + String.format("%02d", fieldSet.getMbo(0).getInt("SEQUENCE"));

	}

	/*
	 * Trigger revision of inspection form
	 */
	
	public MboRemote initRevision() throws MXException, RemoteException
	{

		Integer revision = this.getInt("REVISION");
		Boolean readConfirmation = this.getBoolean("READCONFIRMATION");
		Boolean audioGuided = this.getBoolean("audioguided");
		
		// copyRevision holds the next number only while duplicate runs and is cleared right after;
		// revision 3 gives a copy with revision 4.
		copyRevision = revision + 1;
		InspectionFormRemote newInspection = (InspectionFormRemote) this.duplicate();
		copyRevision = null;
		// The revision keeps the same form number and name, and ORIGINALFORMNUM points back to
		// this form.
		newInspection.setValue("INSPFORMNUM", this.getString("INSPFORMNUM"), 11L);
		newInspection.setValue("name", this.getString("name"), 11L);

		newInspection.setValue("REVISION", ++revision, 11L);
		newInspection.setValue("ORIGINALFORMNUM", this.getString("INSPFORMNUM"), 11L);
		newInspection.setValue("ISREVISION", true, 11L);
		newInspection.setValue("DESCRIPTION_LONGDESCRIPTION", this.getString("DESCRIPTION_LONGDESCRIPTION"),
				11L);
		newInspection.setValue("createdate", MXServer.getMXServer().getDate(), 11L);
		// A new revision always starts in the external value of pending revision status.
		newInspection.setValue("status",
				getTranslator().toExternalDefaultValue("INSPECTFORMSTATUS", "PNDREV", this), 11L);
		newInspection.setValue("READCONFIRMATION",readConfirmation,11L);
		newInspection.setValue("audioguided",audioGuided,11L);

		return newInspection;

	}

	protected void save() throws MXException, RemoteException
	{
		// sync revision flag at root
		Boolean isRevision = this.getBoolean("isRevision");
		InspectionFormRemote inspForm = null;
		// Only revisions are linked; other forms go straight to the normal save.
		if (isRevision)
		{

			String originalFormNum = this.getString("ORIGINALFORMNUM");
			String orgid = this.getString("ORGID");
			// Finds earlier revisions of the same original form in the org; when there is none,
			// the save fails with cannotdeleterevised.
			SqlFormat sqf = new SqlFormat("inspformnum=:1 and orgid=:2 and revision<:3");
			sqf.setObject(1, "INSPECTIONFORM", "INSPFORMNUM", originalFormNum);
			sqf.setObject(2, "INSPECTIONFORM", "ORGID", orgid);
			sqf.setInt(3, this.getInt("REVISION"));
			MboSetRemote inspFormSet = this.getMboSet("$INSPECTIONFORM", "INSPECTIONFORM", sqf.format());
			if (inspFormSet.isEmpty())
			{
				throw new MXApplicationException("jobplan", "cannotdeleterevised");
			}
			inspFormSet.setOrderBy("revision desc");
			inspFormSet.reset();
			// After ordering by revision descending, this is the highest earlier revision; it is
			// marked as having a revision.
			inspForm = (InspectionForm) inspFormSet.getMbo(0);
			String currentStatus = this.getTranslator().toInternalString("INSPECTFORMSTATUS", this.getString("STATUS"));
			String originalRecordStatus = this.getTranslator().toInternalString("INSPECTFORMSTATUS",
					inspForm.getString("STATUS"));
			inspForm.setValue("hasrevision", true);
			String siteid = inspForm.getString("siteid");
			// Saving an active revision moves an ACTIVE or INACTIVE earlier revision to REVISED;
			// for example, saving revision 4 as active while 3 is active marks 3 revised.
			if ((originalRecordStatus.equalsIgnoreCase("ACTIVE") || originalRecordStatus.equalsIgnoreCase("INACTIVE"))
					&& currentStatus.equalsIgnoreCase("ACTIVE"))
			{
				inspForm.changeFormStatus(getTranslator().toExternalDefaultValue("INSPECTFORMSTATUS", "REVISED", this));

			}
			// The revision takes the site of the earlier revision.
			this.setValue("siteid", siteid);
		}

		super.save();
	}

	protected void loadSkipFieldCopyHashSet() throws MXException, RemoteException
	{
		// Sets the static flag and adds the three names to the shared set.
		isHashSetLoaded = true;
		skipFieldCopy.add("REVISION");
		skipFieldCopy.add("STATUS");
		skipFieldCopy.add("HASREVISION");
	}

	public void clearSkipCopyFields() throws MXException, RemoteException
	{
		// Empties the shared set and resets the flag for every instance.
		skipFieldCopy.clear();
		isHashSetLoaded = false;
	}

	@Override
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException
	{
		// The same three fields are left out by copy(), whatever skipFieldCopy holds.
		if (mvi.getName().equalsIgnoreCase("STATUS"))
		{
			return true;
		}
		if (mvi.getName().equalsIgnoreCase("REVISION"))
		{
			return true;
		}

		if (mvi.getName().equalsIgnoreCase("HASREVISION"))
		{
			return true;
		}
		return false;
	}

	protected StatusHandler getStatusHandler()
	{
		// Status rules for changeStatus come from InspectionFormStatusHandler.
		return new InspectionFormStatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException
	{
		// Status history lives in the INSPECTIONFORMSTATUS relationship, which delete also
		// empties.
		return getMboSet("INSPECTIONFORMSTATUS");
	}

	public String getStatusListName()
	{
		// Same value list used for every status translation in this class.
		return "INSPECTFORMSTATUS";
	}

	
	/**
	 * Runnable that holds the form and converts its text to audio on a separate thread; errors are
	 * printed and not rethrown.
	 */
	class convertAudioinBackground implements Runnable
	{
		private InspectionFormRemote formMbo = null;

		public convertAudioinBackground(InspectionFormRemote formMbo)
		{
			this.formMbo = formMbo;
		}

		public void run()
		{

			MXException exception = null;
			try
			{
				InspectionAudioUtil.convertToAudio(this.formMbo);
			}
			catch (MXException e)
			{
				e.printStackTrace();
				exception = e;

			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

}
