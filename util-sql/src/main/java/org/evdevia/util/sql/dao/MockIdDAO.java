/*
 * Keeps dtos in memory as a stack of transaction layers over a root map, so DAO code can run in
 * tests without a database. Writes go to the newest layer, or to the root map when no layer is
 * open. Each layer records both the values written in it and the ids deleted in it. Reads walk the
 * layers newest to oldest through reduceValues, so a newer value or deletion hides older ones.
 * Opening a transaction pushes a layer, and closing it either merges the layer into the one below
 * or drops it, so closes must come innermost first.
 */
package org.evdevia.util.sql.dao;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.sql.transactionprovider.ClosableTransaction;
import org.evdevia.util.sql.transactionprovider.TransactionException;
import org.evdevia.util.sql.transactionprovider.TransactionProvider;

/**
 * We sometimes need some more structured mocking of DAOs than Mockito may create for us. Therefore we implement some extra classes to support this. We try to faithfully mimick all aspects of the SQLSmartDAO implementation.
 *
 * @param <T> the dto type
 * @param <I> the id type
 */
public class MockIdDAO<T, I extends Serializable> implements IIdDAO<T> {
	/**
	 * One open layer: values holds dtos written in it, and deletedValues holds ids removed in it,
	 * which hide any older entry for those ids until the layer is committed or discarded.
	 */
	private static final class TransactionValues<T, I extends Serializable> {
		public final long id;
		public final Map<I, T> values = new HashMap<>();
		public final Set<I> deletedValues = new HashSet<>();

		public TransactionValues(long id) {
			this.id = id;
		}
	}

	/**
	 * Open layers, oldest first; the last element is the innermost one and receives all writes.
	 */
	private final Deque<TransactionValues<T, I>> transactionValues = new ArrayDeque<>();
	/**
	 * Holds the state seen when no open layer overrides or deletes an id.
	 */
	private final Map<I, T> rootValues = new HashMap<>();
	private final Function<T, I> getIdFunction;
	private final BiConsumer<T, I> setIdFunction;
	/**
	 * Used so that the stored dtos are separate objects from the ones the caller passes in.
	 */
	private final Function<T, T> copy;
	private final Class<I> idClass;
	private Consumer<T> validator = null;
	private Supplier<DAOException> errorInjector = null;

	public MockIdDAO(Function<T, I> getIdFunction, BiConsumer<T, I> setIdFunction, Function<T, T> copy, Class<I> idClass) {
		super();
		this.getIdFunction = getIdFunction;
		this.setIdFunction = setIdFunction;
		this.copy = copy;
		this.idClass = idClass;
	}

	/**
	 * A fresh id comes from MockIdGenerator only when the id is null and the id type is Long or
	 * long. It is set on the caller's dto before copying, so the caller sees the generated id too.
	 * The validator checks the copy, not the original.
	 */
	private T getStoredDto(T dto) {
		I id = getId(dto);
		if (id == null && (idClass == Long.class || idClass == Long.TYPE))
			setIdFunction.accept(dto, (I) (Long) MockIdGenerator.next());
		T ret = copy.apply(dto);
		if (validator != null)
			validator.accept(ret);
		return ret;
	}

	/**
	 * Throws only when an injector is set and it returns a non-null error; the data operations
	 * call this first.
	 */
	private void checkErrorInjector() {
		if (errorInjector != null) {
			DAOException error = errorInjector.get();
			if (error != null)
				throw error;
		}
	}

	@Override
	public T save(T dto_) {
		checkErrorInjector();
		// The lookup runs with injection suspended, so an injected error fires once at the check
		// above and not again inside get.
		if (getId(dto_) != null && withErrorInjection(null, () -> get(getId(dto_))) != null)
			throw new DAOException("id must be unique");
		T dto = getStoredDto(dto_);
		TransactionValues<T, I> transaction = transactionValues.peekLast();
		Map<I, T> map = transaction == null ? rootValues : transaction.values;
		Set<I> deletedValues = transaction == null ? null : transaction.deletedValues;
		map.put(getId(dto), dto);
		// Saving an id that was deleted earlier in the same layer makes it visible again.
		if (deletedValues != null)
			deletedValues.remove(getId(dto));
		return dto;
	}

	@Override
	public List<T> saveBatch(List<T> dtos) {
		checkErrorInjector();
		// Duplicate non-null ids within the batch fail before anything is written; for example,
		// ids 5, 7, 5 throw at the third dto. Null ids are allowed and get generated ids later.
		Set<I> ids = new HashSet<>();
		for (T dto : dtos) {
			I id = getId(dto);
			if (id != null) {
				if (ids.contains(id))
					throw new DAOException("id must be unique");
				ids.add(id);
			}
		}
		// If any id in the batch is already visible, the whole batch fails and nothing is stored.
		if (!withErrorInjection(null, () -> getBatch(ids)).isEmpty())
			throw new DAOException("id must be unique");
		TransactionValues<T, I> transaction = transactionValues.peekLast();
		Map<I, T> map = transaction == null ? rootValues : transaction.values;
		Set<I> deletedValues = transaction == null ? null : transaction.deletedValues;
		for (T dto_ : dtos) {
			T dto = getStoredDto(dto_);
			map.put(getId(dto), dto);
			if (deletedValues != null)
				deletedValues.remove(getId(dto));
		}
		// Returns the passed list; its elements carry any generated ids, because getStoredDto sets
		// them on the originals.
		return dtos;
	}

	/**
	 * Pops the innermost layer and folds it into the next layer down, or into rootValues if it was
	 * the outermost. The id check rejects a close that does not match the innermost layer.
	 */
	private void commit(long id) {
		TransactionValues<T, I> committedTransaction = transactionValues.pollLast();
		if (committedTransaction == null || committedTransaction.id != id)
			throw new DAOException("mismatched commit/begin/rollback.");

		TransactionValues<T, I> upperTransaction = transactionValues.peekLast();
		Map<I, T> map = upperTransaction == null ? rootValues : upperTransaction.values;
		Set<I> deletedValues = upperTransaction == null ? null : upperTransaction.deletedValues;

		// Deletions are recorded again in the parent layer, so they keep hiding the root's values
		// until that layer also commits.
		for (I deletedId : committedTransaction.deletedValues) {
			map.remove(deletedId);
			if (deletedValues != null)
				deletedValues.add(deletedId);
		}

		for (T dto : committedTransaction.values.values())
			map.put(getId(dto), dto);
	}

	/**
	 * Drops the innermost layer with all its writes and deletions; the id check enforces the same
	 * nesting as commit.
	 */
	private void rollback(long id) {
		TransactionValues<T, I> rolledbackTransaction = transactionValues.pollLast();
		if (rolledbackTransaction == null || rolledbackTransaction.id != id)
			throw new DAOException("mismatched commit/begin/rollback.");
	}

	@Override
	public int update(T dto) {
		checkErrorInjector();
		// Only an id that is visible through all layers can be updated; the lookup suspends
		// injection so the error does not fire twice.
		if (getId(dto) == null || withErrorInjection(null, () -> get(getId(dto))) == null)
			throw new DAOException("update on non-existent dto.");
		TransactionValues<T, I> transaction = transactionValues.peekLast();
		Map<I, T> map = transaction == null ? rootValues : transaction.values;
		// Writes into the innermost layer; the older value stays underneath and shows again if the
		// layer is rolled back.
		map.put(getId(dto), getStoredDto(dto));
		return 1;
	}

	@Override
	public int[] updateBatch(Collection<T> dtos) {
		checkErrorInjector();
		Set<I> ids = new HashSet<>();
		for (T dto : dtos) {
			I id = getId(dto);
			if (id == null)
				throw new DAOException("update must specifiy id.");
			if (ids.contains(id))
				throw new DAOException("id must be unique");
			ids.add(id);
		}
		// Fewer visible dtos than distinct ids means some id is missing; for example, ids 1, 2, 3
		// with only 1 and 3 stored gives 2 != 3.
		if (withErrorInjection(null, () -> getBatch(ids)).size() != ids.size())
			throw new DAOException("update on non-existent dto.");
		TransactionValues<T, I> transaction = transactionValues.peekLast();
		Map<I, T> map = transaction == null ? rootValues : transaction.values;
		for (T dto : dtos) {
			map.put(getId(dto), getStoredDto(dto));
		}
		// Returns 1 for each dto.
		return dtos.stream().mapToInt(dto -> 1).toArray();
	}

	/**
	 * T4 is the input a layer receives and T2 what it returns, while T3 and T1 are the input and
	 * result passed from a layer's map step to its deleted-set step.
	 */
	private <T1, T2, T3, T4> T2 reduceValues(TriFunction<Set<I>, Function<T4, T2>, T3, T1> processDeletedValues,
			TriFunction<Map<I, T>, Function<T3, T1>, T4, T2> processMap, T4 init) {
		Iterator<TransactionValues<T, I>> it = transactionValues.descendingIterator();
		return reduceValuesImpl(processDeletedValues, processMap, it, init);
	}

	/**
	 * Walks the layers newest first. In each layer, processMap sees the map first and
	 * gets a continuation into that layer's deleted set. processDeletedValues gets a continuation
	 * to the next layer.
	 */
	private <T4, T3, T1, T2> T2 reduceValuesImpl(TriFunction<Set<I>, Function<T4, T2>, T3, T1> processDeletedValues,
			TriFunction<Map<I, T>, Function<T3, T1>, T4, T2> processMap, Iterator<TransactionValues<T, I>> it,
			T4 init) {
		if (it.hasNext()) {
			TransactionValues<T, I> transactionValues = it.next();
			return processMap.apply(transactionValues.values, (Function<T3, T1>) (input -> {
				return processDeletedValues.apply(transactionValues.deletedValues, (Function<T4, T2>)
						accumulated -> reduceValuesImpl(processDeletedValues, processMap, it, accumulated), input);
			}), init);
		} else {
			// At the root the continuation is null, so every callback must treat a null rec as the
			// end of the walk.
			return processMap.apply(rootValues, null, init);
		}
	}

	/**
	 * Three-argument function used for the per-layer callbacks of reduceValues.
	 */
	private static interface TriFunction<A, B, C, R> {
		public abstract R apply(A a, B b, C c);
	}

	@Override
	public List<T> getAll() {
		checkErrorInjector();
		// seenIds collects ids already emitted or deleted by a newer layer, so each id appears at
		// most once, in its newest version, and deleted ids are skipped.
		Set<I> seenIds = new HashSet<>();
		List<T> ret = new ArrayList<>();
		reduceValues((deletedValues, rec, value) -> {
			seenIds.addAll(deletedValues);
			return rec == null ? null : rec.apply(null);
		}, (map, rec, value) -> {
			for (T dto : map.values()) {
				if (!seenIds.contains(getId(dto))) {
					seenIds.add(getId(dto));
					ret.add(dto);
				}
			}
			return rec == null ? null : rec.apply(null);
		}, null);
		return ret;
	}

	@Override
	public T get(Serializable id_) {
		checkErrorInjector();
		I id = (I) id_;
		// Returns the first match on the way down: a value in a newer layer wins, and an id found
		// in a newer deleted set yields null even if the root still holds it.
		return this.<T, T, I, I>reduceValues((deletedValues, rec, id1) -> {
			if (deletedValues.contains(id1))
				return null;
			return rec == null ? null : rec.apply(id1);
		}, (map, rec, id1) -> {
			if (map.containsKey(id1))
				return map.get(id1);
			return rec == null ? null : rec.apply(id1);
		}, id);
	}

	@Override
	public List<T> getBatch(Serializable... ids) {
		return getBatch(Arrays.asList(ids));
	}

	@Override
	public List<T> getBatch(Collection<? extends Serializable> ids_) {
		checkErrorInjector();
		// Each step passes on only the ids still unresolved. Ids in a layer's deleted set are
		// dropped, and ids found in its map are appended after the older layers return. For
		// example, ids [1, 2] with 1 in the inner layer and 2 in the root give 2 then 1. Ids found
		// nowhere are omitted, so the result can be shorter than the input.
		return this.<List<T>, List<T>, Collection<I>, Collection<I>>reduceValues((deletedValues, rec, ids) -> {
			// An empty id list ends the walk early.
			if (ids.isEmpty())
				return new ArrayList<>();
			return rec == null ? new ArrayList<>()
					: rec.apply(
							ids.stream().filter(id -> !deletedValues.contains(id)).collect(Collectors.toList()));
		}, (map, rec, ids) -> {
			if (ids.isEmpty())
				return new ArrayList<>();
			List<T> ret = rec == null ? new ArrayList<>()
					: rec.apply(ids.stream().filter(id -> !map.containsKey(id)).collect(Collectors.toList()));
			ids.stream().filter(id -> map.containsKey(id)).map(id -> map.get(id)).forEach(ret::add);
			return ret;
		}, (Collection<I>) ids_);
	}

	@Override
	public boolean delete(Serializable id) {
		checkErrorInjector();
		TransactionValues<T, I> transaction = transactionValues.peekLast();
		Map<I, T> map = transaction == null ? rootValues : transaction.values;
		Set<I> deletedValues = transaction == null ? null : transaction.deletedValues;
		// Returns true even when the id was stored nowhere; inside a transaction the id is
		// recorded, so older values stay hidden.
		map.remove((I) id);
		if (deletedValues != null)
			deletedValues.add((I) id);
		return true;
	}

	@Override
	public int[] deleteBatch(Collection<? extends Serializable> ids) {
		checkErrorInjector();
		TransactionValues<T, I> transaction = transactionValues.peekLast();
		Map<I, T> map = transaction == null ? rootValues : transaction.values;
		Set<I> deletedValues = transaction == null ? null : transaction.deletedValues;
		for (Serializable id_ : ids) {
			I id = (I) id_;
			map.remove(id);
			if (deletedValues != null)
				deletedValues.add(id);
		}
		// Returns 1 for each id, whether or not it existed.
		return ids.stream().mapToInt(id -> 1).toArray();
	}

	@Override
	public I getId(T dto) {
		return (I) getIdFunction.apply(dto);
	}

	@Override
	public Class<I> getIdClass() {
		return idClass;
	}

	/**
	 * Pushes a new layer tagged with a fresh id. Close commits or rolls back that exact layer by
	 * its id and then runs closer. The result is a rollback unless willCommit was the last call.
	 */
	private ClosableTransaction transaction(Runnable closer) {
		long id = MockIdGenerator.next();
		transactionValues.addLast(new TransactionValues<>(id));
		return new ClosableTransaction() {
			boolean willCommit = false;

			@Override
			public void willCommit() {
				willCommit = true;
			}

			@Override
			public void willRollback() {
				willCommit = false;
			}

			@Override
			public void close() throws TransactionException {
				if (willCommit)
					commit(id);
				else
					rollback(id);
				if (closer != null)
					closer.run();
			}
		};
	}

	/**
	 * Set while a transaction from transactionProvider is open on this dao.
	 */
	private boolean isInTransaction = false;

	public TransactionProvider transactionProvider() {

		return new TransactionProvider() {
			@Override
			public ClosableTransaction getTransaction() {
				// Only transactions from the provider are refused here; getTransaction on the dao
				// itself can still stack layers.
				if (isInTransaction)
					throw new TransactionException("nested transaction");
				isInTransaction = true;
				// The closer clears the flag after commit or rollback, so the next getTransaction
				// can open a layer.
				return transaction(() -> isInTransaction = false);
			}

			@Override
			public ClosableTransaction getTransaction(int isolationLevel) {
				// We cannot test if the isolationLevel is supported by a mock implementation!
				return getTransaction();
			}

			@Override
			public ClosableTransaction getTransaction(String useThreadLocalKey) {
				throw new TransactionException("useThreadLocalKey should not be used.");
			}

			@Override
			public ClosableTransaction getTransaction(String useThreadLocalKey, int isolationLevel) {
				throw new TransactionException("useThreadLocalKey should not be used.");
			}

			@Override
			public boolean isActive() {
				return true;
			}
		};
	}

	/**
	 * Opens one transaction per dao in array order, and combines them so that a single willCommit,
	 * willRollback or close applies to all.
	 */
	public static TransactionProvider transactionProvider(MockIdDAO<?, ?>... daos) {
		List<TransactionProvider> providers = Arrays.stream(daos).map(dao -> dao.transactionProvider())
				.collect(Collectors.toList());
		return new TransactionProvider() {
			@Override
			public ClosableTransaction getTransaction() {
				List<ClosableTransaction> transactions = new ArrayList<>();
				try {
					providers.forEach(provider -> transactions.add(provider.getTransaction()));
				} catch (TransactionException e) {
					// Those already opened are rolled back, so no layer or nesting flag stays set.
					transactions.forEach(ClosableTransaction::close);
					throw e;
				}
				return new ClosableTransaction() {
					@Override
					public void willCommit() {
						transactions.forEach(ClosableTransaction::willCommit);
					}

					@Override
					public void willRollback() {
						transactions.forEach(ClosableTransaction::willRollback);
					}

					@Override
					public void close() throws TransactionException {
						// Closes in the order opened; each dao has its own layer stack, so the
						// order across daos does not affect the nesting check.
						transactions.forEach(ClosableTransaction::close);
					}
				};
			}

			@Override
			public ClosableTransaction getTransaction(int isolationLevel) {
				// We cannot test if the isolationLevel is supported by a mock implementation!
				return getTransaction();
			}

			@Override
			public ClosableTransaction getTransaction(String useThreadLocalKey) {
				throw new TransactionException("useThreadLocalKey should not be used.");
			}

			@Override
			public ClosableTransaction getTransaction(String useThreadLocalKey, int isolationLevel) {
				throw new TransactionException("useThreadLocalKey should not be used.");
			}

			@Override
			public boolean isActive() {
				return true;
			}
		};
	}

	/**
	 * Opens a layer without setting the nesting flag, so calls can stack; they must be closed
	 * innermost first.
	 */
	public ClosableTransaction getTransaction() {
		return transaction(null);
	}

	/**
	 * Returns copies of all stored dtos with their id set to null.
	 * This is mainly used for testing save operations, where the
	 * generated ids are not known in advance.
	 *
	 * @return copies of all stored dtos without ids
	 */
	public List<T> getAllNoIdValues() {
		return getAll().stream().map(dto -> {
			// Each dto is copied before its id is cleared, so the stored dtos keep their ids.
			T ret = copy.apply(dto);
			setIdFunction.accept(ret, null);
			return ret;
		}).collect(Collectors.toList());
	}

	/**
	 * Runs the given function while the given error supplier is evaluated
	 * once on all kind of DAO operations. A non-null error returned by the
	 * supplier is thrown by the operation.
	 *
	 * @param <R> the result type
	 * @param error supplies the error to throw, or null for none
	 * @param fun the function to run
	 * @return the result of the function
	 */
	public <R> R withErrorInjection(Supplier<DAOException> error, Supplier<R> fun) {
		// The finally block restores the previous injector, so the outer setting survives nesting
		// and exceptions; the DAO's own lookups pass null here to suspend injection.
		Supplier<DAOException> prev = errorInjector;
		errorInjector = error;
		try {
			return fun.get();
		} finally {
			errorInjector = prev;
		}
	}


	/**
	 * Use this to apply validations to all saved values. The value is copied
	 * on store and the copy is validated, so this should give us some validation
	 * of marshalling capabilities.
	 *
	 * @param <R> the result type
	 * @param validator the validator applied to stored copies
	 * @param fun the function to run
	 * @return the result of the function
	 */
	public <R> R withValidator(Consumer<T> validator, Supplier<R> fun) {
		// The finally block restores the previous validator, so nested calls and exceptions leave
		// the outer validator in place.
		Consumer<T> prev = this.validator;
		this.validator = validator;
		try {
			return fun.get();
		} finally {
			this.validator = prev;
		}
	}
}
