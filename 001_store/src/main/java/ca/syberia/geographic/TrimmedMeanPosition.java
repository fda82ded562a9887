package ca.syberia.geographic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Running trimmed-mean position. Samples collect in a window of WINDOW_SIZE; the trimmed mean of a
 * full window (latitudes and longitudes each sorted, TRIM_FRACTION of the values dropped at both
 * ends, the rest averaged) is folded into the base position, weighted by its number of samples, and
 * reported to the observer with the window's bounding box. The current position is the weighted
 * mean of the base and the trimmed mean of the partial window. The bounding box, count and radius
 * cover every sample. Null and "no location" samples are ignored.
 */
public class TrimmedMeanPosition
{
	private static final int WINDOW_SIZE = 10;
	/**
	 * For a full window of 10, (int)(10 * 0.2) = 2 values are dropped at each end and the middle 6
	 * are averaged. A window of 4 or fewer drops none.
	 */
	private static final double TRIM_FRACTION = 0.2;

	private final WindowCompleteObserver m_observer;
	private final List<Position> m_window;
	/**
	 * Covers every sample ever added, not just the current window.
	 */
	private MapRectangle m_box;
	/**
	 * Mean of the samples folded in so far (full windows, a restored or set position), or null.
	 */
	private Position m_base;
	/**
	 * The number of samples m_base stands for. It is 0 when m_base is null.
	 */
	private int m_baseWeight;

	/**
	 * Empty; the observer may be null.
	 */
	public TrimmedMeanPosition(TrimmedMeanPosition.WindowCompleteObserver a_observer)
	{
		m_observer = a_observer;
		m_window = new ArrayList<Position>(WINDOW_SIZE);
		m_box = new MapRectangle();
	}

	/**
	 * Starts with the position as the first sample.
	 */
	public TrimmedMeanPosition(Position a_position, TrimmedMeanPosition.WindowCompleteObserver a_observer)
	{
		this(a_observer);
		update(a_position);
	}

	/**
	 * Restored state: the position stands for count samples within the box.
	 */
	public TrimmedMeanPosition(BoundedPosition a_boundedPosition, int a_count, TrimmedMeanPosition.WindowCompleteObserver a_observer)
	{
		this(a_observer);
		MapRegion box = a_boundedPosition.getBoundingBox();
		m_box = new MapRectangle(box.getNorthEast(), box.getSouthWest());
		Position position = a_boundedPosition.getPosition();
		// Only a real position with a positive count becomes the base. Otherwise just the box is
		// restored.
		if (position != null && !position.isNullLocation() && a_count > 0)
		{
			m_base = position;
			m_baseWeight = a_count;
			m_box.extend(position);
		}
	}

	/**
	 * Deep copy sharing the observer.
	 */
	public TrimmedMeanPosition(TrimmedMeanPosition a_other)
	{
		m_observer = a_other.m_observer;
		m_window = new ArrayList<Position>(a_other.m_window);
		// The box is copied so that extending one tracker never changes the other.
		m_box = new MapRectangle(a_other.m_box.getNorthEast(), a_other.m_box.getSouthWest());
		m_base = a_other.m_base;
		m_baseWeight = a_other.m_baseWeight;
	}

	/**
	 * Adds a sample; completing a window folds it into the base and notifies the observer.
	 */
	public void update(Position a_position)
	{
		if (a_position == null || a_position.isNullLocation())
		{
			return;
		}
		m_window.add(a_position);
		m_box.extend(a_position);
		// The window reaches exactly WINDOW_SIZE and is then cleared, so it never grows past that.
		if (m_window.size() == WINDOW_SIZE)
		{
			Position windowMean = trimmedMean(m_window);
			// A box of just this window's samples for the observer; m_box keeps covering
			// everything.
			MapRectangle windowBox = new MapRectangle();
			for (Position sample : m_window)
			{
				windowBox.extend(sample);
			}
			// Example: a base of 20 samples and a window mean give (20 * base + 10 * mean) / 30.
			m_base = weightedMean(m_base, m_baseWeight, windowMean, WINDOW_SIZE);
			m_baseWeight += WINDOW_SIZE;
			// Cleared before the observer is called, so the observer sees the state with this
			// window already folded in.
			m_window.clear();
			if (m_observer != null)
			{
				m_observer.windowComplete(new BoundedPosition(windowMean, windowBox));
			}
		}
	}

	/**
	 * Replaces the position: the samples seen so far (at least one) are taken to be at this
	 * position. Null or "no location" clears all state.
	 */
	public void setPosition(Position a_position)
	{
		if (a_position == null || a_position.isNullLocation())
		{
			m_window.clear();
			m_box = new MapRectangle();
			m_base = null;
			m_baseWeight = 0;
			return;
		}
		// Must run before the window is cleared, because getCount includes the window. Example:
		// base 20 plus 4 in the window gives weight 24. With no samples, the set position counts
		// as one.
		m_baseWeight = Math.max(getCount(), 1);
		m_base = a_position;
		m_window.clear();
		// The box is kept and extended, not reset, so it still covers the earlier samples.
		m_box.extend(a_position);
	}

	/**
	 * The current mean position, "no location" if there are no samples.
	 */
	public Position getPosition()
	{
		if (m_window.isEmpty())
		{
			return m_base == null ? Position.NULL_LOCATION : m_base;
		}
		// The partial window is weighted by its size. Example: base weight 20 with 5 window
		// samples gives (20 * base + 5 * mean) / 25.
		return weightedMean(m_base, m_baseWeight, trimmedMean(m_window), m_window.size());
	}

	public MapRegion getBoundingBox()
	{
		return m_box;
	}

	public int getCount()
	{
		return m_baseWeight + m_window.size();
	}

	public double getBoundingRadiusMetres()
	{
		return m_box.getBoundingRadiusMetres();
	}

	private static Position weightedMean(Position a_first, int a_firstWeight, Position a_second, int a_secondWeight)
	{
		// With no base, the window mean is returned unchanged.
		if (a_first == null || a_firstWeight == 0)
		{
			return a_second;
		}
		double total = a_firstWeight + a_secondWeight;
		return new Position(
			(a_first.getLatitudeDegrees() * a_firstWeight + a_second.getLatitudeDegrees() * a_secondWeight) / total,
			(a_first.getLongitudeDegrees() * a_firstWeight + a_second.getLongitudeDegrees() * a_secondWeight) / total);
	}

	private static Position trimmedMean(List<Position> a_samples)
	{
		int n = a_samples.size();
		double[] latitudes = new double[n];
		double[] longitudes = new double[n];
		for (int i = 0; i < n; i++)
		{
			latitudes[i] = a_samples.get(i).getLatitudeDegrees();
			longitudes[i] = a_samples.get(i).getLongitudeDegrees();
		}
		// Example: 7 samples give (int) 1.4 = 1, so the lowest and highest value are dropped.
		int trim = (int) (n * TRIM_FRACTION);
		return new Position(trimmedMean(latitudes, trim), trimmedMean(longitudes, trim));
	}

	private static double trimmedMean(double[] a_values, int a_trim)
	{
		// Sorts in place. Latitudes and longitudes are sorted separately, so the trimmed values
		// may come from different samples.
		Arrays.sort(a_values);
		double sum = 0.0;
		for (int i = a_trim; i < a_values.length - a_trim; i++)
		{
			sum += a_values[i];
		}
		// The divisor n - 2 * trim is positive for any non-empty list.
		return sum / (a_values.length - 2 * a_trim);
	}

	/**
	 * Told of each completed window with its trimmed mean and the box of its samples.
	 */
	public static interface WindowCompleteObserver
	{
		void windowComplete(BoundedPosition a_boundedPosition);
	}
}
