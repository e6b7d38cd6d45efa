/*
 * Reads WKT coordinate-system text into a tree of WKTNode objects, builds coordinate reference
 * system objects from that tree, and writes unit and authority fragments back out as WKT text. The
 * constructors run parse, which is a single-pass character state machine, and attach the resulting
 * tree under a placeholder root. toCRS checks the keyword of that root's first child and hands off
 * to the PROJCS, GEOGCS or GEOCCS builder. Each builder finds named child nodes (DATUM, SPHEROID,
 * PRIMEM, UNIT, AXIS, AUTHORITY, PROJECTION, PARAMETER) and passes what it reads to the factories.
 * A PROJCS reuses its nested GEOGCS for the ellipsoid and the angular unit. The static append
 * methods are separate helpers for serializing.
 */
package com.naver.maroon.referencing.wkt;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.crs.CRSFactory;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.crs.GeocentricCRS;
import com.naver.maroon.referencing.crs.GeographicCRS;
import com.naver.maroon.referencing.crs.ProjectedCRS;
import com.naver.maroon.referencing.crs.SingleCRS;
import com.naver.maroon.referencing.cs.AxisDirection;
import com.naver.maroon.referencing.cs.CSFactory;
import com.naver.maroon.referencing.cs.CartesianCS;
import com.naver.maroon.referencing.cs.CoordinateSystemAxis;
import com.naver.maroon.referencing.cs.EllipsoidalCS;
import com.naver.maroon.referencing.datum.BursaWolfParameters;
import com.naver.maroon.referencing.datum.DatumFactory;
import com.naver.maroon.referencing.datum.Ellipsoid;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.datum.PrimeMeridian;
import com.naver.maroon.referencing.datum.Transform;
import com.naver.maroon.referencing.operation.MathTransform;
import com.naver.maroon.referencing.operation.MathTransformFactory;
import com.naver.maroon.referencing.operation.OperationMethod;
import com.naver.maroon.referencing.parameter.ParameterValue;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/**
 * The pull methods used here only read the tree and never remove nodes, so toCRS can be called
 * more than once on the same instance.
 */
public class WKTHelper implements Serializable {
  
  private static final long serialVersionUID = -3303816964219731115L;
  
  /**
   * Shared by both append-unit methods for units that have no fixed WKT name; sDummy exists only
   * to fill the FieldPosition argument of format.
   */
  private static final UnitFormat sUnitFormat = UnitFormat.getInstance();
  private static final FieldPosition sDummy = new FieldPosition(0);
  
  /**
   * Placeholder root with empty text. The stream constructors add the parsed tree as its child 0,
   * which is the child parseCRS reads.
   */
  private WKTNode fRootNode = new WKTNode(null, "");
  
  /**
   * The given tree is used as it is, so its child 0 must be the PROJCS, GEOGCS or GEOCCS node.
   */
  public WKTHelper(WKTNode rootNode) {
    this.fRootNode = rootNode;
  }
  
  public WKTHelper(InputStream is, String charset) throws ParseException,
      IOException {
    fRootNode.addChild(parse(is, charset));
  }
  
  /**
   * The string is encoded with the platform default charset and decoded again using the
   * file.encoding property.
   */
  public WKTHelper(String wkt) throws ParseException, IOException {
    this(new ByteArrayInputStream(wkt.getBytes()));
  }
  
  public WKTHelper(InputStream is) throws ParseException, IOException {
    this(is, System.getProperty("file.encoding"));
  }
  
  public WKTNode parse(InputStream is) throws ParseException, IOException {
    return parse(is, System.getProperty("file.encoding"));
  }
  
  /**
   * Builds the tree one character at a time. The current node is a PARENT while it collects
   * unquoted text and a STRING while it is inside quotes, and it moves down on '[', sideways on
   * ',' and up on ']' or a closing quote. The returned node takes the first keyword as its text.
   */
  public WKTNode parse(InputStream is, String charset) throws ParseException,
      IOException {
    // Counts the characters consumed, excluding skipped whitespace, and is reported as the offset
    // of any ParseException.
    int position = 0;
    // If the input is empty, this is returned with null text and no children.
    WKTNode root = new WKTNode(null);
    WKTNode node = root;
    StringBuffer buffer = new StringBuffer();
    BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
    int int_c;
    char c;
    
    while ((int_c = br.read()) != -1) {
      c = (char) int_c;
      // node becomes null once the outermost ']' has been read, so any input after it is ignored.
      if (node == null) {
        break;
      }
      switch (node.getType()) {
        case PARENT:
          switch (c) {
            case '"':
              // An opening quote is only allowed at the start of a token, so text such as ab"c" is
              // rejected.
              if (buffer.length() > 0) {
                throw new ParseException(buffer.toString(), position);
              }
              node.setType(WKTNode.NodeType.STRING);
              break;
              
            case '[':
              // A bracket must follow a keyword. The buffered text, for example DATUM, becomes the
              // text of the current node, and a new empty child becomes current.
              if (buffer.length() == 0) {
                throw new ParseException(buffer.toString(), position);
              }
              node.setText(buffer.toString());
              // new 1-level child node
              node = new WKTNode(node);
              buffer.setLength(0);
              break;
              
            // Trace for A[B[1]]: on the first ']' the leaf holding 1 gets its text, and
            // getParent().getParent() goes from the leaf past B to A's node. On the second ']' the
            // buffer is empty, so the move goes from A's node up to its null parent and parsing
            // stops.
            case ']':
              if (buffer.length() > 0) {
                String number = buffer.toString();
                try {
                  // A token becomes NUMBER if its start parses as a number in this locale. Tokens
                  // such as EAST fail and stay STRING, which is why AXIS orientations can be read
                  // with pullString.
                  NumberFormat.getInstance(Locale.KOREAN).parse(number);
                  node.setType(WKTNode.NodeType.NUMBER);
                } catch (ParseException e) {
                  node.setType(WKTNode.NodeType.STRING);
                }
                node.setText(number);
                buffer.setLength(0);
                // Update to the upper node
                node = node.getParent().getParent();
              } else {
                // Update to the parent node
                node = node.getParent();
              }
              break;
              
            // A comma after a bare token finishes that token and starts an empty sibling under the
            // same container.
            case ',':
              if (buffer.length() > 0) {
                String number = buffer.toString();
                try {
                  NumberFormat.getInstance(Locale.KOREAN).parse(number);
                  node.setType(WKTNode.NodeType.NUMBER);
                } catch (ParseException e) {
                  node.setType(WKTNode.NodeType.STRING);
                }
                node.setText(number);
                buffer.setLength(0);
                // Create a next node. (Sibling node)
                node = new WKTNode(node.getParent());
              } else {
                // An empty buffer here means the previous element was a quoted string or a closed
                // bracket. node already points at their container, so the new node becomes the
                // next child of that container.
                node = new WKTNode(node);
              }
              break;
              
            // Whitespace is dropped only outside quotes, so unquoted tokens lose inner spaces
            // while quoted text keeps them.
            case ' ':
            case '\r':
            case '\n':
            case '\t':
              // whitespace is skipped without advancing the position
              continue;
              
            default:
              buffer.append(c);
              break;
          }
          break;
          
        case STRING:
          // A quote preceded by a backslash does not close the string. The backslash stays in the
          // text.
          if (c == '"' && (buffer.length() == 0
              || buffer.charAt(buffer.length() - 1) != '\\')) {
            node.setText(buffer.toString());
            // Returning to the container lets the following ',' or ']' act at the right level.
            node = node.getParent();
            buffer.setLength(0);
          } else {
            buffer.append(c);
          }
          break;
        // NUMBER is never the type of the current node, because the parser moves off a node right
        // after typing it.
        default:
      }
      position++;
    }
    
    return root;
  }
  
  public WKTNode getRootNode() {
    return fRootNode;
  }
  
  public CoordinateReferenceSystem toCRS() {
    return parseCRS(fRootNode);
  }
  
  /**
   * Only PROJCS, GEOGCS and GEOCCS are accepted. Any other keyword throws a RuntimeException with
   * no message.
   */
  private CoordinateReferenceSystem parseCRS(WKTNode node) {
    String text = node.getChildAt(0).getText();
    SingleCRS crs;
    if (text.equalsIgnoreCase("PROJCS")) {
      crs = parseProjCRS(node);
    } else if (text.equalsIgnoreCase("GEOGCS")) {
      crs = parseGeogCRS(node);
    } else if (text.equalsIgnoreCase("GEOCCS")) {
      crs = parseGeocCRS(node);
    } else {
      throw new RuntimeException();
    }
    
    return crs;
  }
  
  /**
   * The linear unit is UNIT scaled from metres. The angular unit is copied from the first axis of
   * the nested GEOGCS, so PARAMETER values in degrees are read in that GEOGCS's unit.
   */
  private ProjectedCRS parseProjCRS(WKTNode parent) {
    WKTNode node = parent.pullNode("PROJCS");
    String name = node.pullString(0);
    Authority auth = parseAuthority(node);
    GeographicCRS geogCRS = parseGeogCRS(node);
    Ellipsoid ellipsoid = geogCRS.getDatum().getEllipsoid();
    Unit linearUnit = parseUnit(node, SI.METRE);
    Unit angularUnit = geogCRS.getCoordinateSystem().getAxis(0).getUnit();
    ParameterValueGroup paramGroup =
        parseProjection(node, ellipsoid, linearUnit, angularUnit);
    
    MathTransformFactory mathFac = new MathTransformFactory();
    MathTransform transform = mathFac.createParameterizedTransform(paramGroup);
    // Must come right after createParameterizedTransform so that it reports the method used for
    // this transform.
    OperationMethod om = mathFac.getLastMethodUsed();
    
    List<CoordinateSystemAxis> axises = new ArrayList<CoordinateSystemAxis>();
    List<WKTNode> axisNodes = node.pullNodes("AXIS");
    for (WKTNode axisNode : axisNodes) {
      axises.add(parseAxis(axisNode, linearUnit));
    }
    
    // With no AXIS nodes, easting X and northing Y are assumed, both in the linear unit.
    if (axises.size() == 0) {
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "X", AxisDirection.EAST, linearUnit));
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "Y", AxisDirection.NORTH, linearUnit));
    }
    
    CartesianCS cartesianCS =
        new CartesianCS(null, null, axises.toArray(new CoordinateSystemAxis[0]));
    
    ProjectedCRS projCRS =
        new ProjectedCRS(name, auth, om, geogCRS, transform, cartesianCS,
            paramGroup);
    
    return projCRS;
  }
  
  private CoordinateSystemAxis parseAxis(WKTNode node, Unit unit) {
    String name = node.pullString(0);
    String orientation = node.pullString(1);
    Authority auth = parseAuthority(node);
    
    // The WKT orientation is matched by upper-cased name, so north and NORTH both give NORTH.
    AxisDirection direction = AxisDirection.valueOf(orientation.toUpperCase());
    CoordinateSystemAxis axis =
        CSFactory.getInstance().createCoordinateSystemAxis(name, auth, name,
            direction, unit);
    
    return axis;
  }
  
  private GeographicCRS parseGeogCRS(WKTNode parent) {
    WKTNode node = parent.pullNode("GEOGCS");
    String name = node.pullString(0);
    // For example, UNIT["degree",0.0174532925199433] gives radian times that factor. The prime
    // meridian longitude is still read as degrees whatever this unit is.
    Unit unit = parseUnit(node, SI.RADIAN);
    PrimeMeridian primeMD =
        parsePrimeMeridian(node, NonSI.DEGREE_ANGLE);
    GeodeticDatum datum = parseGeodeticDatum(node, primeMD);
    Authority auth = parseAuthority(node);
    List<CoordinateSystemAxis> axises = new ArrayList<CoordinateSystemAxis>();
    
    List<WKTNode> axisNodes = node.pullNodes("AXIS");
    for (WKTNode axisNode : axisNodes) {
      axises.add(parseAxis(axisNode, unit));
    }
    
    // With no AXIS nodes, longitude east then latitude north is assumed.
    if (axises.size() == 0) {
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "Lon", AxisDirection.EAST, unit));
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "Lat", AxisDirection.NORTH, unit));
    }
    
    EllipsoidalCS ellipsoidalCS =
        new EllipsoidalCS(null, null,
            axises.toArray(new CoordinateSystemAxis[0]));
    
    return CRSFactory.getInstance().createGeographicCRS(name, auth, datum,
        ellipsoidalCS);
  }
  
  private GeocentricCRS parseGeocCRS(WKTNode parent) {
    WKTNode node = parent.pullNode("GEOCCS");
    String name = node.pullString(0);
    Unit unit = parseUnit(node, SI.METRE);
    PrimeMeridian primeMD =
        parsePrimeMeridian(node, NonSI.DEGREE_ANGLE);
    GeodeticDatum datum = parseGeodeticDatum(node, primeMD);
    Authority auth = parseAuthority(node);
    List<CoordinateSystemAxis> axises = new ArrayList<CoordinateSystemAxis>();
    
    List<WKTNode> axisNodes = node.pullNodes("AXIS");
    for (WKTNode axisNode : axisNodes) {
      axises.add(parseAxis(axisNode, unit));
    }
    
    // The default geocentric axes are X as OTHER, Y as EAST and Z as NORTH, all in the parsed
    // linear unit.
    if (axises.size() == 0) {
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "X", AxisDirection.OTHER, unit));
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "Y", AxisDirection.EAST, unit));
      axises.add(CSFactory.getInstance().createCoordinateSystemAxis(null, null,
          "Z", AxisDirection.NORTH, unit));
    }
    
    CartesianCS ellipsoidalCS =
        new CartesianCS(null, null,
            axises.toArray(new CoordinateSystemAxis[0]));
    
    return CRSFactory.getInstance().createGeocentricCRS(name, auth, datum,
        ellipsoidalCS);
  }
  
  private GeodeticDatum parseGeodeticDatum(WKTNode parent, PrimeMeridian meridian) {
    WKTNode node = parent.pullNode("DATUM");
    String name = node.pullString(0);
    Ellipsoid ellipsoid = parseEllipsoid(node);
    BursaWolfParameters toWGS84 = parseToWGS84(node);
    Transform transform = parseTransform(node);
    Transform inverseTransform = parseInverseTransform(node);
    Authority auth = parseAuthority(node);
    
    // The factory receives a null array when there is no TOWGS84, otherwise an array holding one
    // element.
    BursaWolfParameters[] bwps = null;
    if (toWGS84 != null) {
      bwps = new BursaWolfParameters[] {toWGS84};
    }
    return DatumFactory.getInstance().createGeodeticDatum(name, auth,
        ellipsoid, meridian, bwps, transform, inverseTransform);
  }
  
  private Transform parseTransform(WKTNode parent) {
    WKTNode node = parent.pullNode("TRANSFORM");
    if (node == null) {
      return null;
    }
    
    String method = node.pullString(0);
    String params = node.pullString(1);
    
    return new Transform(method, params);
  }
  
  private Transform parseInverseTransform(WKTNode parent) {
    WKTNode node = parent.pullNode("INVERSE_TRANSFORM");
    if (node == null) {
      return null;
    }
    
    String method = node.pullString(0);
    String params = node.pullString(1);
    
    return new Transform(method, params);
  }
  
  /**
   * Accepts the three-value form (shifts only) or the seven-value form. For example,
   * TOWGS84[-146.414,507.337,680.507] sets dx, dy and dz and leaves the rotations and scale at
   * their defaults.
   */
  private BursaWolfParameters parseToWGS84(WKTNode parent) {
    WKTNode node = parent.pullNode("TOWGS84");
    if (node == null) {
      return null;
    }
    
    BursaWolfParameters info = new BursaWolfParameters(GeodeticDatum.WGS84);
    info.dx = node.pullDouble(0);
    info.dy = node.pullDouble(1);
    info.dz = node.pullDouble(2);
    if (node.getChildren().size() > 3) {
      info.ex = node.pullDouble(3);
      info.ey = node.pullDouble(4);
      info.ez = node.pullDouble(5);
      info.ppm = node.pullDouble(6);
    }
    
    return info;
  }
   
  private Ellipsoid parseEllipsoid(WKTNode parent) {
    WKTNode node = parent.pullNode("SPHEROID");
    String name = node.pullString(0);
    double semiMajorAxis = node.pullDouble(1);
    double inverseFlattening = node.pullDouble(2);
    Authority auth = parseAuthority(node);

    // An inverse flattening of 0 marks a sphere and becomes infinity, so the flattening 1/inf is
    // 0. The axis is always taken as metres.
    if (inverseFlattening == 0){
      inverseFlattening = Double.POSITIVE_INFINITY;
    }
    Ellipsoid ellipsoid = DatumFactory.getInstance().createFlattenedSphere(name, auth, semiMajorAxis,
 inverseFlattening, SI.METRE);
    
    return ellipsoid;
  }
  
  private PrimeMeridian parsePrimeMeridian(WKTNode parent, Unit unit) {
    WKTNode node = parent.pullNode("PRIMEM");
    String name = node.pullString(0);
    double longitude = node.pullDouble(1);
    Authority auth = parseAuthority(node);
    
    PrimeMeridian primeMeridian =
        DatumFactory.getInstance().createPrimeMeridian(name, auth, longitude,
            unit);
    
    return primeMeridian;
  }
  
  /**
   * The factor is read from child 1, after the unit name. A missing UNIT node or a factor of
   * exactly 1 returns the base unit unchanged.
   */
  private Unit parseUnit(WKTNode parent, Unit unit) {
    WKTNode node = parent.pullNode("UNIT");
    
    double factor = 1;
    if (node != null) {
      factor = node.pullDouble(1);
    }
    
    return factor != 1 ? unit.times(factor) : unit;
  }
  
  private Authority parseAuthority(WKTNode parent) {
    WKTNode node = parent.pullNode("AUTHORITY");
    if (node == null) {
      return null;
    }
    
    String auth = node.pullString(0);
    String code = node.pullString(1);
    
    return new Authority(auth, code);
  }
  
  /**
   * The semi-axes are filled from the ellipsoid first. PARAMETER values listed in WKT may then
   * overwrite them.
   */
  private ParameterValueGroup parseProjection(WKTNode parent,
      Ellipsoid ellipsoid,
      Unit linearUnit,
      Unit angularUnit) {
    WKTNode node = parent.pullNode("PROJECTION");
    String method = node.pullString(0);
    
    MathTransformFactory mtf = new MathTransformFactory();
    ParameterValueGroup parameters = mtf.getDefaultParameters(method);
    
    if (ellipsoid != null) {
      Unit axisUnit = ellipsoid.getAxisUnit();
      parameters.parameter("semi_major").setValue(
          ellipsoid.getSemiMajorAxis(),
          axisUnit);
      parameters.parameter("semi_minor")
          .setValue(ellipsoid.getSemiMinorAxis(), axisUnit);
    }
    
    // PARAMETER nodes are siblings of PROJECTION under PROJCS, so they are pulled from parent and
    // not from node.
    List<WKTNode> paramNodes = parent.pullNodes("PARAMETER");
    for (WKTNode paramNode : paramNodes) {
      String paramName = paramNode.pullString(0);
      double paramValue = paramNode.pullDouble(1);
      
      ParameterValue parameter = parameters.parameter(paramName);
      Unit expected = parameter.getDescriptor().getUnit();
      // Values whose descriptor expects a length take the WKT linear unit, and values expecting an
      // angle take the GEOGCS angular unit. For example, central_meridian 127 under a degree
      // GEOGCS is stored as 127 degrees. Unitless values fall through to a plain setValue.
      if (expected != null && !Unit.ONE.equals(expected)) {
        if (linearUnit != null && SI.METRE.isCompatible(expected)) {
          parameter.setValue(paramValue, linearUnit);
          continue;
        } else if (angularUnit != null && SI.RADIAN.isCompatible(expected)) {
          parameter.setValue(paramValue, angularUnit);
          continue;
        }
      }
      if (Integer.class.equals(parameter.getDescriptor().getValueClass())) {
        parameter.setValue((int) paramValue);
      } else {
        parameter.setValue(paramValue);
      }
    }
    
    // Runs after every parameter has been set, so it sees the final group.
    mtf.adjustParameters(parameters);
    
    return parameters;
  }
  
  /**
   * Writes ,AUTHORITY["name","code"]. When auth is null nothing is written, not even the
   * separator.
   */
  public static void appendAuthority(StringBuffer sb, Authority auth, boolean separator) {
    if (auth != null) {
      if (separator) {
        sb.append(",");
      }
      sb.append("AUTHORITY[\"");
      sb.append(auth.getName());
      sb.append("\",\"");
      sb.append(auth.getCode());
      sb.append("\"]");
    }
  }

  /**
   * Numbers go through BigDecimal so that moderate values print in plain notation, for example a
   * Double of 1.0E-5 prints as 0.000010. Other values are quoted without escaping.
   */
  public static StringBuffer appendObject(Object value, StringBuffer sb) {
    if (value instanceof Number) {
      BigDecimal bd = new BigDecimal(value.toString());
      sb.append(bd.toString());
    } else {
      sb.append('"');
      sb.append(value.toString());
      sb.append('"');
    }

    return sb;
  }

  /**
   * Nothing is written for units that are not angular. The number written is the size of one unit
   * in radians.
   */
  public static void appendAngularUnit(StringBuffer sb, Unit unit, boolean separator) {
    final Unit base = SI.RADIAN;
    if (base.isCompatible(unit)) {
      if (separator) {
        sb.append(",");
      }
      sb.append("UNIT[\"");
      if (unit.equals(NonSI.DEGREE_ANGLE)) {
        sb.append("degree");
      } else if (unit.equals(SI.RADIAN)) {
        sb.append("radian");
      } else {
        sUnitFormat.format(unit, sb, sDummy);
      }
      sb.append("\",");
      sb.append(unit.getConverterTo(base).convert(1d));
      sb.append("]");
    }
  }

  /**
   * Like appendAngularUnit, but for lengths in metres and with the factor printed through
   * appendObject. SI.METRE writes UNIT["metre",1.0].
   */
  public static void appendLinearUnit(StringBuffer sb, Unit unit, boolean separator) {
    final Unit base = SI.METRE;
    if (base.isCompatible(unit)) {
      if (separator) {
        sb.append(",");
      }
      sb.append("UNIT[\"");
      if (unit.equals(SI.METRE)) {
        sb.append("metre");
      } else {
        sUnitFormat.format(unit, sb, sDummy);
      }
      sb.append("\",");
      appendObject(unit.getConverterTo(base).convert(1d), sb);
      sb.append("]");
    }
  }
}
