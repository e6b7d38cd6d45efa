/*
 * Holds one element of a parsed WKT tree. A PARENT node carries a keyword and its children, while
 * a STRING or NUMBER node carries a leaf value. The parent-taking constructor attaches the new
 * node to its parent, and that is how the parser grows the tree. The pull methods look up children
 * by position or by case-insensitive keyword and return null, never throw, when nothing matches.
 * The numeric variants parse whatever pullNumber returns.
 */
package com.naver.maroon.referencing.wkt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WKTNode implements Serializable {
  private static final long serialVersionUID = 1094298762856523475L;
  
  private WKTNode fParent;
  private List<WKTNode> fChildren;
  private String fText;
  /**
   * Nodes start as PARENT, and the parser changes leaves to STRING or NUMBER.
   */
  private NodeType fType = NodeType.PARENT;
  
  public static enum NodeType {
    PARENT, STRING, NUMBER
  }
  
  /**
   * A non-null parent gets this node appended as its last child, so creation order is child order.
   */
  public WKTNode(WKTNode parentNode, String text) {
    fParent = parentNode;
    fText = text;
    if (fParent != null) {
      fParent.addChild(this);
    }
  }
  
  public WKTNode(WKTNode parentNode) {
    this(parentNode, null);
  }
  
  public void setParent(WKTNode parent) {
    this.fParent = parent;
  }
  
  public WKTNode getParent() {
    return fParent;
  }
  
  /**
   * This does not set the child's parent, which is how WKTHelper hangs a parsed tree under its
   * placeholder root.
   */
  public void addChild(WKTNode child) {
    if (fChildren == null) {
      fChildren = new ArrayList<WKTNode>();
      this.fType = NodeType.PARENT;
    }
    fChildren.add(child);
  }
  
  /**
   * Returns null when there are no children. An index out of range on an existing list throws.
   */
  public WKTNode getChildAt(int index) {
    return fChildren == null ? null : fChildren.get(index);
  }
  
  public Iterator<WKTNode> iterator() {
    return fChildren == null ? null : fChildren.iterator();
  }
  
  public String getText() {
    return fText;
  }
  
  public void setText(String text) {
    this.fText = text;
  }
  
  /**
   * Writes the subtree back as WKT. Strings are quoted without escaping, and a PARENT with null
   * text prints as null[...].
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    switch (fType) {
      case PARENT:
        sb.append(fText);
        sb.append('[');
        if (fChildren != null) {
          for (int i = 0, size = fChildren.size(); i < size; i++) {
            if (i > 0) {
              sb.append(',');
            }
            sb.append(fChildren.get(i));
          }
        }
        sb.append(']');
        break;
      case STRING:
        sb.append('"');
        sb.append(fText);
        sb.append('"');
        break;
      case NUMBER:
        sb.append(fText);
      default:
    }
    return sb.toString();
  }
  
  protected void setType(NodeType type) {
    this.fType = type;
  }
  
  protected NodeType getType() {
    return fType;
  }
  
  public List<WKTNode> getChildren() {
    return this.fChildren;
  }
  
  /**
   * Returns null both when the index is out of range and when the child there is not a STRING.
   */
  public String pullString(int index) {
    if (fChildren != null && fChildren.size() > index) {
      WKTNode node = fChildren.get(index);
      if (node.getType() == NodeType.STRING) {
        return node.getText();
      }
    }
    
    return null;
  }
  
  public String pullNumber(int index) {
    if (fChildren != null && fChildren.size() > index) {
      WKTNode node = fChildren.get(index);
      if (node.getType() == NodeType.NUMBER) {
        return node.getText();
      }
    }
    return null;
  }

  /**
   * Matches only if the child at that exact position has the given keyword.
   */
  public WKTNode pullNode(int index, String name) {
    if (fChildren != null && fChildren.size() > index) {
      WKTNode node = fChildren.get(index);
      if (node.getType() == NodeType.PARENT
          && node.getText().equalsIgnoreCase(name)) {
        return node;
      }
    }
    
    return null;
  }
  
  /**
   * Returns the first matching child. Later children with the same keyword are reached only
   * through pullNodes.
   */
  public WKTNode pullNode(String name) {
    if (fChildren != null) {
      for (WKTNode node : fChildren) {
        if (node.getType() == NodeType.PARENT
            && name.equalsIgnoreCase(node.getText())) {
          return node;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Returns null for a node with no children, but an empty list when children exist and none
   * match.
   */
  public List<WKTNode> pullNodes(String name) {
    List<WKTNode> nodes = null;
    
    if (fChildren == null) {
      return null;
    } else {
      nodes = new ArrayList<WKTNode>();
    }
    
    for (WKTNode node : fChildren) {
      if (node.getType() == NodeType.PARENT
          && name.equalsIgnoreCase(node.getText())) {
        nodes.add(node);
      }
    }
    
    return nodes;
  }
  
  /**
   * A missing or non-NUMBER child makes pullNumber return null, which this call rejects with an
   * exception.
   */
  public double pullDouble(int i) {
    return Double.parseDouble(pullNumber(i));
  }
  
  public int pullInt(int i) {
    return Integer.parseInt(pullNumber(i));
  }
  
  public float pullFloat(int i) {
    return Float.parseFloat(pullNumber(i));
  }
  
  public long pullLong(int i) {
    return Long.parseLong(pullNumber(i));
  }
}
