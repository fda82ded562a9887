/*
 * Persists reindex progress in a .reindexStatus file so an interrupted run can resume. The
 * reindexer calls the set methods step by step; each call raises the state when it is further
 * along, never lowers it, and rewrites the file with the state number, percent done and last
 * completed segment id as Turtle RDF. Unless forceNew is set, construction reads the file back,
 * and the is...Done methods then tell a resumed run which steps to skip. setDone or delete
 * rewrites the file and then removes it.
 */
package ca.syberia.store;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ReindexStatus {
	
	static final String FILENAME = ".reindexStatus";
	
	private static final int DELETE_RETRY_WAIT_MS = 100;
	private static final int DELETE_RETRIES = 3;
	
	private static final NmxField RESOURCE_STATE             = NmxFieldFactory.loadResource("http://nmx.ca/09/store/reindex/state");
	private static final NmxField RESOURCE_PERCENTDONE       = NmxFieldFactory.loadResource("http://nmx.ca/09/store/reindex/percentDone");
	private static final NmxField RESOURCE_LASTSEGMENT       = NmxFieldFactory.loadResource("http://nmx.ca/09/store/reindex/lastSegment");
	
	private enum State {
		ERROR(-1),
		INIT(0),
		FLUSING_OPEN_CLUSTERS(1),
		FREE_SPAN_TABLES_OR_GETTING_CLUSTERS(2),
		REINDEX_CLUSTERS(3),
		FINALIZING(4),
		RELOADING_INDEX(5),
		DONE(6);

		private int m_number;
		
		State(int status) {m_number=status;}
		
		public int getNumber() {return m_number;}
	}

	private final RdfWriter m_writer = new TurtleWriter(false);
	
	private final File m_file;
	private final ProgressMonitor m_reindexMonitor;
	/**
	 * Fixed-point progress added for each finished cluster; zeroed once finalizing starts.
	 */
	private volatile int m_percentPerClusterFixedPoint;
	
	/**
	 * Volatile so that stop and the state queries see writes made on other threads.
	 */
	private volatile State m_state = State.INIT;
	private volatile int m_completedSegmentId = 0; // zero = start with first segment in list
	private volatile boolean m_stopped = false;

	ReindexStatus(File directory, boolean forceNew) {
		this(directory, new ProgressMonitor("Reindex"), forceNew);
	}
	ReindexStatus(File directory, ProgressMonitor monitor) {
		this(directory, monitor, false);
	}

	ReindexStatus(File directory, ProgressMonitor monitor, boolean forceNew) {
		m_file = new File(directory, FILENAME);
		m_reindexMonitor = monitor;
		try {
			// createNewFile leaves an existing file untouched, so a previous status survives until
			// read() loads it.
			m_file.createNewFile();
			if (!m_file.canWrite())
				throw new IllegalStateException("Cannot write to "+m_file);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create "+m_file, e);
		}
		// With forceNew the old contents are ignored and the state stays INIT; the next write
		// overwrites the file.
		if (forceNew || !m_file.canRead())
			return;
		read();
		if (getCompletedSegmentId() > 0)
			Log.info(this, 1, "Continuing reindex from Segment #"+getCompletedSegmentId());

	}

	ProgressMonitor getProgressMonitor() {
		return m_reindexMonitor;
	}
	
	int getPercentDone() {
		return m_reindexMonitor.getPercentDone();
	}
	
	/**
	 * The third argument is 2 here, 10 for span tables or cluster listing and 3 for reloading;
	 * with 83 spread over clusters and the two increments of 1, these total 100 when only one of
	 * the two 10 steps runs.
	 */
	ProgressMonitor setFlushingOpenClusters() {
		setState(State.FLUSING_OPEN_CLUSTERS);
		return new ProgressMonitor("Flush Open Clusters", m_reindexMonitor, 2F, false);
	}
	boolean isInitState() {
		return m_state==State.INIT;
	}
	boolean isFlushingOpenClustersDone() {
		return m_state.getNumber() > State.FLUSING_OPEN_CLUSTERS.getNumber();
	}

	ProgressMonitor setFreeSpanTables() {
		Log.verbose(this, 108, "Erasing all Band Span Tables...");
		setState(State.FREE_SPAN_TABLES_OR_GETTING_CLUSTERS);
		return new ProgressMonitor("Free Span Tables", m_reindexMonitor, 10F, false);
	}
	boolean isFreeSpanTablesDone() {
		return m_state.getNumber() > State.FREE_SPAN_TABLES_OR_GETTING_CLUSTERS.getNumber();
	}
	/**
	 * Shares its state number with setFreeSpanTables, so either step marks the same stage and
	 * isGettingClustersDone answers the same as isFreeSpanTablesDone.
	 */
	ProgressMonitor setGettingClusters() {
		setState(State.FREE_SPAN_TABLES_OR_GETTING_CLUSTERS);
		return new ProgressMonitor("Get Clusters", m_reindexMonitor, 10F, false);
	}
	boolean isGettingClustersDone() {
		return m_state.getNumber() > State.FREE_SPAN_TABLES_OR_GETTING_CLUSTERS.getNumber();
	}

	void setReindexClusters(int totalClusters) {
		// The 83 points are split evenly among clusters, e.g. 166 clusters give 0.5 each, stored
		// in fixed point.
		m_percentPerClusterFixedPoint = ProgressMonitor.toFixedPoint(83F / totalClusters);
		Log.info(this, 140, "Processing "+totalClusters+" Clusters...");
		setState(State.REINDEX_CLUSTERS);
	}
	boolean isReindexClustersDone() {
		return m_state.getNumber() > State.REINDEX_CLUSTERS.getNumber();
		
	}
	void setClusterDone(int segmentId) {
		m_reindexMonitor.incrementPercentDoneFixedPoint(this, m_percentPerClusterFixedPoint, false);
		// Recording the segment id and rewriting the file after each cluster lets a restart
		// continue after the last finished segment; setState rewrites even when the state is
		// unchanged.
		m_completedSegmentId = segmentId;
		setState(State.REINDEX_CLUSTERS);
	}
	final int getCompletedSegmentId() {
		return m_completedSegmentId;
	}

	void setFinalizing() {
		// increment percent done, but clear the percentPerCluster value
		m_percentPerClusterFixedPoint = 0;
		m_reindexMonitor.incrementPercentDone(this, 1, false);
		setState(State.FINALIZING);
	}

	boolean isFinalizingDone() {
		return m_state.getNumber() > State.FINALIZING.getNumber();
	}

	ProgressMonitor setReloadingIndex() {
		// reloading index is doing 3x work
		m_reindexMonitor.incrementPercentDone(this, 1, false);
		setState(State.RELOADING_INDEX);
		return new ProgressMonitor("Reload indexes", m_reindexMonitor, 3F, false);
	}
	boolean isReloadingIndexDone() {
		return m_state.getNumber() > State.RELOADING_INDEX.getNumber();
	}

	/**
	 * When stopped, DONE is not recorded, but delete still rewrites and removes the file.
	 */
	void setDone() {
		if (!m_reindexMonitor.isDone())
			m_reindexMonitor.setDone(this);
		if (!isStopped())
			setState(State.DONE);
		delete();
	}
	
	/**
	 * close and delete this file
	 */
	void delete() {
		// Nothing to do once the file is gone.
		if (!m_file.exists()) return;
		close();
		boolean deleted = FileHelper.deleteFile(m_file);
		if (!deleted) {
			// After the first attempt fails, up to three more are made 100 ms apart, so deletion
			// is tried over roughly 300 ms; an interrupt restores the thread's flag and the
			// retries continue.
			int retries = DELETE_RETRIES;
			while (retries > 0 && !deleted) {
				try {
					Thread.sleep(DELETE_RETRY_WAIT_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				deleted = FileHelper.deleteFile(m_file);
				retries--;
			}
			if (!deleted)
				Log.warning(this, 2, "Could not delete reindex status file");
		}
	}

	void close() {
		// ensure it is written to
		write();
	}

	/**
	 * ERROR has the lowest number, so setState keeps the current state; the exception reaches the
	 * monitor and the file is rewritten.
	 */
	void setError(Exception e) {
		m_reindexMonitor.setException(e); // propagate error up
		setState(State.ERROR);
	}

	/**
	 * A failed write is only logged, so the reindex carries on without an up-to-date resume point.
	 */
	void write() {
		RdfModel model = RdfModelFactory.load(3);
		model.addTriple(TripleFactory.triple(RESOURCE_STATE, RdfSchema.RDF_VALUE, NmxNumber.get(getState().getNumber())));
		model.addTriple(TripleFactory.triple(RESOURCE_PERCENTDONE, RdfSchema.RDF_VALUE, NmxNumber.get(getPercentDone())));
		model.addTriple(TripleFactory.triple(RESOURCE_LASTSEGMENT, RdfSchema.RDF_VALUE, NmxNumber.get(m_completedSegmentId)));
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new FileOutputStream(m_file));
			m_writer.write(model, output);
		} catch (IOException e) {
			Log.warning(this, 1, "Cannot record Reindex Status", e);
		} finally {
			if (output!=null) {
				try {
					output.close();
				} catch (IOException e) {}
			}
		}
	}
	private void read() {
		TurtleReader reader = new TurtleReader();
		InputStream input = null;
		
		// getRdfModel opens and closes its own stream; a read failure yields null and the status
		// keeps its fresh values.
		RdfModel model = getRdfModel(reader, input);
		if (model == null)
			return;

		int percentDone = getIntegerValue(model, RESOURCE_PERCENTDONE);
		// A finished run is not resumed: state and segment stay at INIT and zero.
		if (percentDone == 100) {
			Log.info(this, 6, "Opening Reindex status that was already done, so restarting");
			return; // was already reindexed, so start over
		}

		// don't update the progress monitor state, as the current state is done
		m_state = getStateValue(model, RESOURCE_STATE);
		// A missing or non-numeric value reads as -1, which getStateValue maps to ERROR and which
		// sets the segment id to -1.
		m_completedSegmentId = getIntegerValue(model, RESOURCE_LASTSEGMENT);

		// Only a positive stored percentage is pushed to the monitor, so the -1 from a missing
		// value is ignored.
		if (percentDone > 0) {
			m_reindexMonitor.setPercentDone(this, percentDone);
		}
		
		Log.info(this, 5, "Opening Reindex status at "+m_reindexMonitor.getPercentDone()+"% done");
	}
	
	private RdfModel getRdfModel(TurtleReader reader, InputStream input) {
		RdfModel model = null;
		try {
			input = new BufferedInputStream(new FileInputStream(m_file));
			model = reader.read(input);
		} catch (IOException e) {
			Log.warning(this, 2, "Could not read Reindex Status", e);
		} finally {
			if (input!=null) {
				try {
					input.close();
				} catch (IOException e) {}
			}
		}
		return model;
	}
	
	private int getIntegerValue(RdfModel model, NmxField resource) {
		NmxField value = model.getValue(resource);
		if (value!=null && value.isNumber())
			return ((NmxNumber)value).intValue();
		return -1;
	}

	private State getStateValue(RdfModel model, NmxField resource) {
		int number = getIntegerValue(model, resource);
		State[] values = State.values();
		for (State state: values) {
			if (state.getNumber() == number)
				return state;
		}
		return State.ERROR;
	}

	private void setState(State state) {
		if (state.getNumber() > m_state.getNumber()) // only increment the state
			m_state = state;
		write();
	}

	private State getState() {
		return m_state;
	}

	void stop() {
		m_stopped = true;
	}

	boolean isStopped() {
		return m_stopped;
	}
	
}
