/*
 * Holds one drawn figure on a document page, either a polyline (types 0 and 1) or a rectangle
 * carrying text (types 2 and 3). The figure is read from JSON, whose FIGPOINT string goes through
 * parse, and serialize writes it back in the same colon-separated form. intersects uses the parsed
 * points or bounds for rectangle hit tests, and clone copies a figure for editing.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FigureItem implements Cloneable
{
	public int filePage;
	public int figureType;		//0,1:点列,2:矩形+テキスト(Base64),3:矩形+文字列
	public int color;
	public float width;
	public Rect bounds;
	public List points;
	public int strokeIndex;
	public int pointCount;
	public boolean dirty;
	public int lineStyle;
	public String text;
	public String label;
	public long timestamp;
	public int sequence;
	public int regOrder;
	public int regType;
	public int shared;
	public int editable;
	public boolean selected;
	
	/**
	 * lineStyle, regType and editable start at 1 and everything else at 0, false, null or empty,
	 * so the JSON constructor only overrides the keys that are present.
	 */
	public FigureItem()
	{
		selected = false;
		points = null;
		
		strokeIndex = 0;
		pointCount = 0;
		dirty = false;
		lineStyle = 1;
		label = "";
		sequence = 0;
		regOrder = 0;
		regType = 1;
		shared = 0;
		editable = 1;
	}
	
	/**
	 * Reverses encodeText: '_', '-' and '.' go back to '+', '/' and '=' before standard Base64
	 * decoding, so the stored text never holds the ':' or ',' separators that parse splits on.
	 */
	private String decodeText(String b64text)
	{
		b64text = b64text.replace("_", "+").replace("-", "/").replace(".", "=");
		return new String(Base64.decode(b64text.getBytes(), Base64.NO_WRAP));
	}
	
	/**
	 * For example "hi" becomes "aGk=" in Base64 and is stored as "aGk.".
	 */
	private String encodeText(String text)
	{
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP).replace("+", "_").replace("/", "-").replace("=", ".");
	}
	
	/**
	 * Object.clone is shallow, so only bounds gets its own Rect; the clone and the original share
	 * the same points list.
	 */
	@Override public FigureItem clone()
	{
		try
		{
			FigureItem obj = (FigureItem)super.clone();
			if (bounds != null)
				obj.bounds = new Rect(bounds);
			return obj;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException();
		}
	}	
	
	/**
	 * Clips the segment's x span to the rectangle, finds the line's y values at the clipped ends,
	 * then clips those to the rectangle; the segment touches it only if both spans stay non-empty.
	 * For example, rect (0,0,10,10) with (-5,5) to (15,5) clips x to 0..10, gives y 5..5, and
	 * returns true.
	 */
	private boolean crossesRect(Rect rect, Point pt0, Point pt1)
	{
		double x0 = pt0.x;
		double x1 = pt1.x;
		if (x0 > x1)
		{
			x0 = pt1.x;
			x1 = pt0.x;
		}
		if (x1 > rect.right)
			x1 = rect.right;
		if (x0 < rect.left)
			x0 = rect.left;
		
		if (x0 > x1)
			return false;
		
		double y0 = pt0.y;
		double y1 = pt1.y;
		// Point coordinates are ints, so this holds whenever the x values differ; a vertical
		// segment keeps its endpoint y values.
		if (Math.abs(pt1.x - pt0.x) > 0.0000001)
		{
			double dy = (double)(pt1.y - pt0.y)/(double)(pt1.x - pt0.x);
			// dx holds the line's y value at x = 0, not a slope.
			double dx = pt0.y - pt0.x*dy;
			y1 = x1*dy + dx;
			y0 = x0*dy + dx;
		}
		
		if (y0 > y1)
		{
			double bak = y1;
			y1 = y0;
			y0 = bak;
		}
		
		if (y1 > rect.bottom)
			y1 = rect.bottom;
		if (y0 < rect.top)
			y0 = rect.top;
		
		return (y0 <= y1);
	}

	/**
	 * Polylines are hit when any consecutive pair of points crosses the rectangle, so a single
	 * point never hits. Rectangle figures use Rect overlap, and any other type returns false.
	 */
	public boolean intersects(Rect rect)
	{
		// Rect.intersect overwrites its receiver with the overlap, so a copy keeps the caller's
		// rectangle unchanged.
		Rect rc = new Rect(rect);		
		if (figureType == 0 || figureType == 1) //線分
		{
			boolean result = false;
			for (int i = 0; i < points.size(); i++)
			{
				if (i > 0)
				{
					result = crossesRect(rc, (Point)points.get(i - 1), (Point)points.get(i));
					if (result)
						return result;
				}
			}			
			return result;
		}
		else if (figureType == 2 || figureType == 3) //矩形
		{
			return rc.intersect(bounds);
		}
		return false;
	}

	/**
	 * Fields are cleared first, so null or empty input leaves a figure with no geometry.
	 * figureType must already be set because it chooses the format. For example,
	 * "10.4,20:30,40:abc" as type 3 gives bounds (10,20,40,60) and text "abc".
	 */
	public void parse(String point)
	{
		points = null;
		bounds = null;
		text = null;
		if (point == null || point.length() == 0)
			return;

		// A split limit of 0 drops trailing empty pieces, so the trailing ':' that serialize adds
		// after each point creates no extra point.
		String[] ar = point.split(":", 0);
		if (figureType == 0 || figureType == 1)
		{
			List pnts = new ArrayList();
			for (int i = 0; i < ar.length; i++)
			{
				String[] pt = ar[i].split(",", 0);
				pnts.add(new Point(Math.round(Float.parseFloat(pt[0])), Math.round(Float.parseFloat(pt[1]))));
			}
			if (pnts.size() > 0)
				points = pnts;
		}
		else if (figureType == 2 || figureType == 3)
		{
			// The first piece is left,top and the second is width,height; right and bottom are
			// built by adding the rounded values.
			String[] ar0 = ar[0].split(",", 0);
			String[] ar1 = ar[1].split(",", 0);
			bounds = new Rect(
					Math.round(Float.parseFloat(ar0[0])),
					Math.round(Float.parseFloat(ar0[1])),
					Math.round(Float.parseFloat(ar0[0])) + Math.round(Float.parseFloat(ar1[0])),
					Math.round(Float.parseFloat(ar0[1])) + Math.round(Float.parseFloat(ar1[1])));
			// Type 2 falls back to "□" when no text piece is present. Type 3 splits again with
			// limit 3 so that raw text containing ':' stays whole.
			if (figureType == 2)
				text = (ar.length >= 3) ? decodeText(ar[2]) : "□";
			else
				text = point.split(":", 3)[2];
		}
	}
	
	/**
	 * Polylines become "x,y:" for each point, so (1,2),(3,4) gives "1,2:3,4:". Rectangles become
	 * "left,top:width,height:" plus encoded text for type 2 or raw text for type 3. Unknown types
	 * give "".
	 */
	public String serialize()
	{
		if (figureType == 0 || figureType == 1)
		{
			String result = "";
			for (int i = 0; i < points.size(); i++)
				result += String.valueOf(((Point)points.get(i)).x) + "," +
						String.valueOf(((Point)points.get(i)).y) + ":";
			return result;
		}
		else if (figureType == 2 || figureType == 3)
		{
			String result =
	            String.valueOf(bounds.left) + "," +
	            String.valueOf(bounds.top) + ":" +
	            String.valueOf(bounds.width()) + "," +
	            String.valueOf(bounds.height()) + ":";
			if (figureType == 2)
				return result + encodeText(text);
			else
				return result + text;
		}
		else
			return "";
	}

	public FigureItem(JSONObject json) throws JSONException
	{
		// Missing keys keep the defaults from the no-argument constructor.
		this();
		if (json.has("FILPG"))
		{
			filePage = json.getInt("FILPG");
		}
		// FIGTYPE is read before FIGPOINT because parse branches on figureType.
		if (json.has("FIGTYPE"))
		{
			figureType = json.getInt("FIGTYPE");
		}
		if (json.has("FIGCOLOR"))
		{
			color = json.getInt("FIGCOLOR");
		}
		if (json.has("FIGWIDTH"))
		{
			// The width is read as an int, so any fraction in the JSON value is not kept in the
			// float field.
			width = json.getInt("FIGWIDTH");
		}
		if (json.has("FIGPOINT"))
		{
			parse(json.getString("FIGPOINT"));
		}
		if (json.has("FIGSEQ"))
		{
			sequence = json.getInt("FIGSEQ");
		}
		if (json.has("REG_ORDER"))
		{
			regOrder = json.getInt("REG_ORDER");
		}
		if (json.has("REG_TYPE"))
		{
			regType = json.getInt("REG_TYPE");
		}
		if (json.has("IS_SHARED"))
		{
			shared = json.getInt("IS_SHARED");
		}
		if (json.has("IS_EDITABLE"))
		{
			editable = json.getInt("IS_EDITABLE");
		}
	}
}
