package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

/**
 * Provides a two-dimensional k-d tree for spatially inserting, storing, querying, and iterating
 * items.
 *
 */
public class KdTree<T>
	extends AbstractCollection<KdNode<T>>
	implements Collection<KdNode<T>> {

	/**
	 * Describes supported traversal depth-first traversal order possibilities.
	 */
	private enum Traversal {
		IN_ORDER,
		POST_ORDER,
		PRE_ORDER
	};

	private static final Logger log = Logger.getLogger(KdTree.class);

	/**
	 * Returns double Euclidean distance between two k-d tree coordinates.
	 *
	 * @param <T> type of k-d tree generic user data
	 * @param p_KdNode1 first k-d tree node to calculate distance between
	 * @param p_KdNode2 second k-d tree node to calculate distance between
	 * @return double Euclidean distance between two k-d tree coordinates
	 */
	public static <T> double distanceEuclidean(final KdNode<T> p_KdNode1, final KdNode<T> p_KdNode2) {
		// A missing node gets the largest double, so it never wins a closest-distance comparison.
		if (p_KdNode1 == null || p_KdNode2 == null) {
			return Double.MAX_VALUE;
		}
		return p_KdNode1.getCoordinate().distance(p_KdNode2.getCoordinate());
	}

	/**
	 * Returns double squared distance between two k-d tree coordinates.
	 *
	 * @param <T> type of k-d tree generic user data
	 * @param p_KdNode1 first k-d tree node to calculate distance between
	 * @param p_KdNode2 second k-d tree node to calculate distance between
	 * @return double squared Euclidean distance between two k-d tree coordinates
	 */
	public static <T> double distanceSquared(final KdNode<T> p_KdNode1, final KdNode<T> p_KdNode2) {
		if (p_KdNode1 == null || p_KdNode2 == null) {
			return Double.MAX_VALUE;
		}
		final double diffX = p_KdNode1.getCoordinate().x - p_KdNode2.getCoordinate().x;
		final double diffY = p_KdNode1.getCoordinate().y - p_KdNode2.getCoordinate().y;
		// The square root is omitted, which keeps the same ordering as the Euclidean distance, so
		// comparisons in nearestSearch stay valid. Example: (0,0) and (3,4) give 25.
		final double distance = (diffX * diffX) + (diffY * diffY);
		return distance;
	}

	private final KdNode<T> m_Last;
	private int m_NodeCount;
	private KdNode<T> m_Root = null;

	/**
	 * Instantiates an empty k-d tree.
	 */
	public KdTree() {
		// Null marks the bottom of the tree.
		m_Last = null;
	}

	/**
	 * Adds the specified coordinate to this spatial k-d tree.
	 *
	 * @param p_KdNode k-d tree node to add to this k-d tree; may not be null
	 */
	@Override
	public boolean add(final KdNode<T> p_KdNode) {
		// This always reports a change, because a node with an existing coordinate is stored as a
		// separate node. A null node fails the check in insert.
		insert(p_KdNode);
		return true;
	}

	/**
	 * Adds each of the specified coordinates to this spatial k-d tree.
	 *
	 * @param p_Collection collection of k-d tree nodes to add; may be empty, but not null
	 *
	 * @return always returns false.
	 */
	@Override
	public boolean addAll(final Collection<? extends KdNode<T>> p_Collection) {
		if (p_Collection.isEmpty()) {
			return false;
		}
		p_Collection.forEach(this::add);
		return false;
	}

	/**
	 * Removes all nodes from this k-d tree facilitating garbage collection.
	 */
	@Override
	public void clear() {
		// Every node is unlinked, so nodes still held by callers no longer reach the rest of the
		// tree. Those node objects stay usable but lose their children.
		clearNodes(m_Root);
		m_Root = null;
		m_NodeCount = 0;
	}

	/*
	 * Recursively traverses k-d tree by post-order depth-first traversal, unlinking
	 * each node from its children.
	 */
	private void clearNodes(final KdNode<T> p_FromNode) {
		if (p_FromNode == null) {
			return;
		}
		if (p_FromNode.getLeft() != null) {
			clearNodes(p_FromNode.getLeft());
		}
		if (p_FromNode.getRight() != null) {
			clearNodes(p_FromNode.getRight());
		}
		p_FromNode.setLeft(null);
		p_FromNode.setRight(null);
	}

	/**
	 * Determines if the specified object exists in this k-d tree. The object must
	 * be a non-null coordinate or k-d tree node.
	 *
	 * @param p_Obj object to determine if exists in this k-d tree
	 *
	 * @return true if and only if the specified object exists in this k-d tree. The
	 * object must be a non-null coordinate or k-d tree node
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(final Object p_Obj) {
		// Any other type, including null, leaves search null and gives false.
		Coordinate search = null;
		if (p_Obj instanceof Coordinate) {
			search = (Coordinate) p_Obj;
		} else if (p_Obj instanceof KdNode) {
			try {
				final KdNode<T> node = (KdNode<T>) p_Obj;
				search = node.getCoordinate();
			} catch (final Throwable t) {
				log.debug("Unable to dereference node.", t);
				return false;
			}
		}
		if (search == null) {
			return false;
		}
		final KdNode<T> nearest = nearest(search);
		if (nearest == null) {
			return false;
		}
		// The nearest node counts as a match only if its x and y equal the search coordinate; z is
		// ignored. An empty tree has no nearest node and gives false.
		return nearest.getCoordinate().equals2D(search);
	}

	/**
	 * Inserts the specified item at the spatial k-d coordinate with no optional item data.
	 * The item will be sorted into the k-d tree based on alternating odd/even levels of
	 * x-discrimination and y-discrimination of the node items including the root.
	 *
	 * @param p_Coordinate coordinate at which to place the item in this k-d tree
	 */
	public KdNode<T> insert(final @NonNull Coordinate p_Coordinate) {
		@Nullable T data = null;
		return insert(p_Coordinate, data);
	}

	/**
	 * Inserts the specified item at the spatial k-d coordinate with optional item data.
	 * The item will be sorted into the k-d tree based on alternating odd/even levels of
	 * x-discrimination and y-discrimination of the node items including the root.
	 *
	 * @param p_Coordinate coordinate at which to place the item in this k-d tree
	 * @param p_Data model data optional and may be null
	 */
	public KdNode<T> insert(final @NonNull Coordinate p_Coordinate, final @Nullable T p_Data) {
		final KdNode<T> node = new KdNode<>(p_Coordinate, p_Data);
		return insert(node);
	}

	/*
	 * Inserts the specified node into this k-d tree.
	 * The node will be sorted into the k-d tree based on alternating odd/even levels of
	 * x-discrimination and y-discrimination of the node items including the root. If the
	 * tree is empty then the node will become the root of the new tree.
	 *
	 * @param p_Node k-d tree node to insert into this k-d tree; must not be null
	 *
	 * @return k-d tree node inserted
	 */
	private KdNode<T> insert(final KdNode<T> p_Node) {
		Preconditions.checkArgument(p_Node != null, "Node cannot be null.");

		if(m_Root == null) {
			m_Root = p_Node;
			m_NodeCount++;
			return m_Root;
		}

		KdNode<T> currentNode = m_Root;
		KdNode<T> leafNode = m_Root;
		// Odd levels, starting with the root, compare by x and even levels by y. nearestSearch and
		// queryNode also start with true and alternate in the same way, and must stay in step with
		// this.
		boolean isOddLevel = true;
		boolean isLessThan = true;
		final Coordinate coordinate = p_Node.getCoordinate();
		// m_Last is null, so the walk stops at the first missing child.
		while(currentNode != m_Last) {
			if (isOddLevel) {
				isLessThan = coordinate.x < currentNode.getX();
			} else {
				isLessThan = coordinate.y < currentNode.getY();
			}
			leafNode = currentNode;
			if (isLessThan) {
				currentNode = currentNode.getLeft();
			} else {
				currentNode = currentNode.getRight();
			}
			isOddLevel = !isOddLevel;
		}
		m_NodeCount++;
		// This overwrites any children the node already had, so a node taken from another tree is
		// added alone, without its subtree.
		p_Node.setLeft(m_Last);
		p_Node.setRight(m_Last);
		// isLessThan still holds the comparison against leafNode, the last node visited. It picks
		// which empty child slot receives the new node.
		if(isLessThan) {
			leafNode.setLeft(p_Node);
		} else {
			leafNode.setRight(p_Node);
		}
		return p_Node;
	}

	/**
	 * Returns iterator backed by a queue of traversed nodes by in-order traversal.
	 * If you have a large k-d tree then you should use a smaller depth-first traversal
	 * for best performance.
	 *
	 * @see #stream() stream()
	 */
	@Override
	public Iterator<KdNode<T>> iterator() {
		return stream().iterator();
	}

	/*
	 * Access by in-order traversal.
	 */
	public Iterable<Coordinate> keys() {
		return stream() //
				.map(KdNode::getCoordinate) //
				.collect(Collectors.toList());
	}

	/**
	 * Finds and returns the nearest neighbor to the specified search coordinate.
	 *
	 * @param p_SearchKey coordinate to search for
	 *
	 * @return nearest neighbor to the specified search coordinate
	 */
	public KdNode<T> nearest(final Coordinate p_SearchKey) {
		// The search coordinate is wrapped in a node only to reuse the distance helpers; it is
		// never added to the tree. A null coordinate fails the KdNode null check.
		final KdNode<T> searchNode = new KdNode<>(p_SearchKey, null);
		final KdNode<T> nearestSearch = nearestSearch(m_Root, searchNode, true);
		if (nearestSearch == null) {
			return null;
		}
		return nearestSearch;
	}

	/*
	 * Recursively traverses the k-d tree from root node to bottom
	 * looking for any any closer neighbors to the search node.
	 */
	private KdNode<T> nearestSearch(final KdNode<T> p_CurrentNode, final KdNode<T> p_SearchNode, final boolean p_IsOddLevel) {

		// Base case.
		if (p_CurrentNode == null) {
			return null;
		}

		final double lvalue = (p_IsOddLevel) ? p_SearchNode.getX() : p_SearchNode.getY();
		final double rvalue = (p_IsOddLevel) ? p_CurrentNode.getX() : p_CurrentNode.getY();
		final boolean isOddNext = ! p_IsOddLevel;

		final KdNode<T> left = p_CurrentNode.getLeft();
		final KdNode<T> right = p_CurrentNode.getRight();
		KdNode<T> nearChildNode;
		KdNode<T> farChildNode;
		// Ties go to the right child, matching insert, which stores equal keys on the right.
		if (Double.compare(lvalue, rvalue) < 0) {
			nearChildNode = left;
			farChildNode = right;
		} else {
			nearChildNode = right;
			farChildNode = left;
		}

		// Determine if this tree node is the nearest neighbor.
		KdNode<T> nearestNode = p_CurrentNode;
		double distanceRoot = distanceSquared(p_CurrentNode, p_SearchNode);

		// Recurse down the tree from most similar node left to far node right.
		if (nearChildNode != null) {
			nearestNode = nearestSearch(nearChildNode, p_SearchNode, isOddNext);
		}
		// nearestNode is still the current node only when there was no near child; in that case
		// the distance is already known.
		double distanceNearestNode =
			(nearestNode != p_CurrentNode) ? distanceSquared(nearestNode, p_SearchNode) : distanceRoot;
		if (distanceRoot < distanceNearestNode) {
			nearestNode = p_CurrentNode;
			distanceNearestNode = distanceRoot;
		}
		// Both sides of the comparison are squared, so the far side is searched only when the
		// splitting line is closer than the best match so far. Example: search x 3 and node x 5
		// give a squared gap of 4. With a best squared distance of 5 the far side is searched;
		// with 4 it is not.
		if (farChildNode != null && Math.pow(lvalue - rvalue, 2) < distanceNearestNode) {
			final KdNode<T> farNode = nearestSearch(farChildNode, p_SearchNode, isOddNext);
			final double distanceFarNode = distanceSquared(farNode, p_SearchNode);
			if (distanceFarNode < distanceNearestNode) {
				nearestNode = farNode;
			}
		}
		return nearestNode;
	}

	/**
	 * Returns a list of all k-d tree items within the the specified query envelope.
	 *
	 * @see #query(Envelope, List) query(Envelope, List)
	 * @param p_QueryEnvelope spatial query envelope for searching all contained items of this k-d tree
	 * @return a list of all k-d tree items within the the specified query envelope
	 */
	public List<KdNode<T>> query(final Envelope p_QueryEnvelope) {
		final List<KdNode<T>> result = new ArrayList<>();
		queryNode(m_Root, m_Last, p_QueryEnvelope, true, result);
		return result;
	}

	/**
	 * Adds to list result all k-d tree items within the the specified query envelope.
	 *
	 * @see #query(Envelope) query(Envelope)
	 * @param p_QueryEnvelope spatial query envelope for searching all contained items of this k-d tree
	 * @param p_Result list of all k-d tree items within the the specified query envelope
	 */
	public void query(final Envelope p_QueryEnvelope, final List<KdNode<T>> p_Result) {
		queryNode(m_Root, m_Last, p_QueryEnvelope, true, p_Result);
	}

	/**
	 * Recursively queries for the intersecting envelope veraciously versus the specified search node and appends to result list.
	 */
	private void queryNode(final KdNode<T> p_CurrentNode, final KdNode<T> p_BottomNode, final Envelope p_QueryEnvelope, final boolean p_IsOddLevel, final List<KdNode<T>> p_Result) {
		if (p_CurrentNode == p_BottomNode) {
			return;
		}
		double min, max, discriminant;
		if (p_IsOddLevel) {
			// Compare by x-coordinate.
			min = p_QueryEnvelope.getMinX();
			max = p_QueryEnvelope.getMaxX();
			discriminant = p_CurrentNode.getX();
		} else {
			// Compare by y-coordinate.
			min = p_QueryEnvelope.getMinY();
			max = p_QueryEnvelope.getMaxY();
			discriminant = p_CurrentNode.getY();
		}
		// Insert sends equal keys right, so the left subtree holds only values strictly below the
		// discriminant. Left is searched only when min is below it, and right whenever the
		// discriminant is at most max. Example: an envelope with x from 5 to 9 and a node with x 5
		// skips the left side but searches the right.
		final boolean searchLeft = min < discriminant;
		final boolean searchRight = discriminant <= max;

		if (searchLeft) {
			queryNode(p_CurrentNode.getLeft(), p_BottomNode, p_QueryEnvelope, !p_IsOddLevel, p_Result);
		}
		// This check sits between the two recursive calls, so results come in the same in-order
		// sequence as stream().
		if (p_QueryEnvelope.contains(p_CurrentNode.getCoordinate())) {
			p_Result.add(p_CurrentNode);
		}
		if (searchRight) {
			queryNode(p_CurrentNode.getRight(), p_BottomNode, p_QueryEnvelope, !p_IsOddLevel, p_Result);
		}
	}

	/**
	 * Operation is not supported.
	 *
	 * @param p_Obj object to remove from this k-d tree
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean remove(final Object p_Obj) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Operation is not supported.
	 *
	 * @param p_Collection collection to remove from this k-d tree
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean removeAll(final Collection<?> p_Collection) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Operation is not supported.
	 *
	 * @param p_Collection collection to retain in this k-d tree
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean retainAll(final Collection<?> p_Collection) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the number of nodes stored in this k-d tree.
	 */
	@Override
	public int size() {
		return m_NodeCount;
	}

	/**
	 * Returns stream of traversed k-d tree by in-order traversal.
	 * If you have a large k-d tree then you should use a smaller depth-first traversal
	 * for best performance.
	 *
	 * @see #traverse(KdNode, Collection, Traversal) traverse(KdNode, Collection, Traversal)
	 */
	@Override
	public Stream<KdNode<T>> stream() {
		if (isEmpty()) {
			final List<KdNode<T>> emptyList = Collections.emptyList();
			return emptyList.stream();
		}
		// The capacity must equal the node count exactly. An ArrayBlockingQueue rejects a capacity
		// of 0, which is why the empty case returns earlier, and its add throws once the queue is
		// full. So m_NodeCount has to match the number of nodes reachable from the root.
		final Queue<KdNode<T>> queue = Queues.newArrayBlockingQueue(m_NodeCount);
		traverse(m_Root, queue, Traversal.IN_ORDER);
		return queue.stream();
	}

	/*
	 * Recursively traverses k-d tree from specified node by depth-first traversal.
	 *
	 * Traversal traversal occurs on this thread and may cause significant performance
	 * degradation if the k-d tree is large.
	 *
	 * @param p_FromNode k=d tree node to traverse from; may be null so that method has no effect
	 * @param p_Traversed queue for storing traversed k-d tree nodes
	 * @param p_Traversal depth-first traversal of the k-d tree to perform; pre-order, in-order, post-order
	 */
	private void traverse(final KdNode<T> p_FromNode, final Collection<KdNode<T>> p_Traversed, final Traversal p_Traversal) {
		if (p_FromNode == null) {
			return;
		}
		if (Traversal.PRE_ORDER == p_Traversal) {
			p_Traversed.add(p_FromNode);
		}
		if (p_FromNode.getLeft() != null) {
			traverse(p_FromNode.getLeft(), p_Traversed, p_Traversal);
		}
		if (Traversal.IN_ORDER == p_Traversal) {
			p_Traversed.add(p_FromNode);
		}
		if (p_FromNode.getRight() != null) {
			traverse(p_FromNode.getRight(), p_Traversed, p_Traversal);
		}
		if (Traversal.POST_ORDER == p_Traversal) {
			p_Traversed.add(p_FromNode);
		}
	}

	/*
	 * Access by in-order traversal.
	 */
	public Iterable<T> values() {
		return stream() //
				.map(KdNode::getData) //
				.collect(Collectors.toList());
	}
}
