package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.locationtech.jts.geom.Coordinate;

/**
 * KdNode.java - 2-D k-d tree node to hold coordinate and optional user data for use in nearest
 * neighbor search and geographic querying.
 *
 */
public class KdNode<T> {

	private final @NonNull Coordinate m_Coordinate;
	private final @Nullable T m_Data;

	/**
	 * Null marks a missing child. Only classes in this package link nodes, through the
	 * package-private setters.
	 */
	private KdNode<T> m_Left;
	private KdNode<T> m_Right;

	/**
	 * Creates a two-dimensional k-d tree node from the specified coordinate.
	 *
	 * @param p_Coordinate coordinate to instantiate tree node from; may not be null
	 * @param p_Data model data optional and may be null
	 */
	public KdNode(@NonNull final Coordinate p_Coordinate, @Nullable final T p_Data) {
		Preconditions.checkArgument(p_Coordinate != null, "Coordinate cannot be null.");
		// The coordinate is copied, so later changes to the caller's coordinate cannot move the
		// node away from the position the tree sorted it by.
		m_Coordinate = new Coordinate(p_Coordinate);
		m_Data = p_Data;
		m_Left = null;
		m_Right = null;
	}

	/**
	 * Returns coordinate of this k-d tree node.
	 */
	public @NonNull Coordinate getCoordinate() {
		// This returns the node's own instance. Changing its x or y after insertion leaves the
		// node where the old values placed it.
		return m_Coordinate;
	}

	/**
	 * Returns optional data of this k-d tree node; may be null.
	 */
	public @Nullable T getData() {
		return m_Data;
	}

	/**
	 * Returns left child of this node in the k-d tree.
	 */
	KdNode<T> getLeft() {
		return m_Left;
	}

	/**
	 * Returns right child of this node in the k-d tree.
	 */
	KdNode<T> getRight() {
		return m_Right;
	}

	/**
	 * Returns x-coordinate of k-d tree node; convenience method.
	 */
	public double getX() {
		return m_Coordinate.x;
	}

	/**
	 * Returns y-coordinate of k-d tree node; convenience method.
	 */
	public double getY() {
		return m_Coordinate.y;
	}

	/**
	 * Sets left child of this node in the k-d tree.
	 */
	void setLeft(final KdNode<T> p_Left) {
		m_Left = p_Left;
	}

	/**
	 * Sets right child of this node in the k-d tree.
	 */
	void setRight(final KdNode<T> p_Right) {
		m_Right = p_Right;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("%s -> %s", getCoordinate(), getData());
	}
}
