package weka.rl.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Assume;
import org.junit.Test;

public class MDSTest {

	/** The chart of the customers, clustered by class (2 clusters): each key once, at a point. */
	@Test
	public void chartOfCustomers() {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		MDS.main(new String[] { "-t", "examples/customers.mtarff", "-S", "1",
				"-clusterer", "weka.rl.clusterers.RelKMeans", "-M", "weka.rl.core.distance.RIBL" });
		MDS mds = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof MDS)
				mds = (MDS) f;
		assertNotNull("no chart window", mds);
		XYPlot plot = ((ChartPanel) mds.getContentPane()).getChart().getXYPlot();
		XYSeriesCollection data = (XYSeriesCollection) plot.getDataset();
		mds.dispose();

		assertEquals(2, data.getSeriesCount());
		Set<Object> names = new HashSet<Object>();
		Set<String> points = new HashSet<String>(), labels = new HashSet<String>();
		for (int s = 0; s < 2; s++) {
			names.add(data.getSeriesKey(s));
			for (Object o : data.getSeries(s).getItems()) {
				XYDataItem item = (XYDataItem) o;
				points.add(item.getXValue() + "," + item.getYValue());
			}
		}
		assertEquals(new HashSet<Object>(Arrays.asList("yes", "no")), names);
		int circles = 0;
		for (Object a : plot.getAnnotations())
			if (a instanceof XYTextAnnotation) {
				XYTextAnnotation t = (XYTextAnnotation) a;
				labels.add(t.getText());
				assertTrue("label off its point", points.contains(t.getX() + "," + t.getY()));
			} else
				circles++;
		assertEquals(8, points.size());
		assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8")), labels);
		assertEquals(2, circles);
	}
}
