/*
 * Opens MDS's chart window through its main, takes the XY plot out of it and checks the plotted
 * series, points, text labels and other annotations. The shared chart helper skips the test on a
 * headless environment, finds the displayable MDS frame among all open frames, keeps its plot and
 * disposes the window, so each test inspects the plot after the window is gone. One test charts
 * the customer schema; the other builds a small point relation whose two groups share the majority
 * class a.
 */
package weka.rl.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The plot of the window main opens on a schema, clustered by class; the window is closed. */
	static XYPlot chart(String schema) {
		// Assume turns a missing display into a skipped test rather than a failure.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		MDS.main(new String[] { "-t", schema, "-S", "1",
				"-clusterer", "weka.rl.clusterers.RelKMeans", "-M", "weka.rl.core.distance.RIBL" });
		MDS mds = null;
		// Only displayable frames count, so windows disposed by earlier calls are passed over; if
		// several match, the last one in the list wins.
		for (Frame f : Frame.getFrames())
			if (f instanceof MDS && f.isDisplayable())
				mds = (MDS) f;
		assertNotNull("no chart window", mds);
		// The plot is kept before dispose and read by the callers afterwards.
		XYPlot plot = ((ChartPanel) mds.getContentPane()).getChart().getXYPlot();
		mds.dispose();
		return plot;
	}

	/** The chart of the customers, clustered by class (2 clusters): each key once, at a point. */
	@Test
	public void chartOfCustomers() {
		XYPlot plot = chart("examples/customers.mtarff");
		XYSeriesCollection data = (XYSeriesCollection) plot.getDataset();

		assertEquals(2, data.getSeriesCount());
		Set<Object> names = new HashSet<Object>();
		Set<String> points = new HashSet<String>(), labels = new HashSet<String>();
		for (int s = 0; s < 2; s++) {
			names.add(data.getSeriesKey(s));
			for (Object o : data.getSeries(s).getItems()) {
				XYDataItem item = (XYDataItem) o;
				// Points are keyed as "x,y" strings so labels can be matched to them by exact
				// coordinates; coinciding points would merge, and the count of 8 below checks that
				// none do.
				points.add(item.getXValue() + "," + item.getYValue());
			}
		}
		assertEquals(new HashSet<Object>(Arrays.asList("yes", "no")), names);
		// Every annotation that is not a text label is counted here; two are expected, as many as
		// clusters.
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

	/** Both clusters are mostly a: both are drawn, the second told apart by its number. */
	@Test
	public void clustersSharingAMajorityClassAreAllDrawn() throws Exception {
		File arff = tmp.newFile("pt.arff"), schema = tmp.newFile("pt.mtarff");
		FileWriter w = new FileWriter(arff);
		// Four points near x = 0 and four near x = 10, each group three a and one b, so both
		// groups have a as their majority.
		w.write("@relation pt\n@attribute id numeric\n@attribute x numeric\n@attribute c {a,b}\n@data\n"
				+ "1,0,a\n2,0.1,a\n3,0.2,a\n4,0.3,b\n5,10,a\n6,10.1,a\n7,10.2,a\n8,10.3,b\n");
		w.close();
		w = new FileWriter(schema);
		w.write("RELATION pt\nFILE " + arff.getPath() + "\nKEY id\nCLASS c\n");
		w.close();
		XYSeriesCollection data = (XYSeriesCollection) chart(schema.getPath()).getDataset();
		assertEquals("a", data.getSeriesKey(0));
		// The second series sharing the class name gets its cluster number appended, keeping the
		// two series keys distinct.
		assertEquals("a (cluster 1)", data.getSeriesKey(1));
		// All eight points are spread over the two series, none dropped.
		assertEquals(8, data.getSeries(0).getItemCount() + data.getSeries(1).getItemCount());
	}
}
