/*
 * Walks a Gson JsonReader through a stack of selection states, so a caller can enter objects and
 * arrays, read named members or elements through Gson type adapters, and then leave each level.
 * Every public call forwards to the state on top of the stack. Selecting an object or array pushes
 * a new state and endThisSelect pops it, so select and end calls must be paired in nesting order.
 * Stream states read straight from the shared reader, while element states walk JsonObject or
 * JsonArray trees already held in memory. When a streamed object is asked for one member, any
 * declared interest members met on the way are parsed into trees and kept, so they can still be
 * read after the reader has passed them.
 */
package priv.tb.magi.gson;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

import priv.tb.magi.util.LinkNode;
import priv.tb.magi.util.Logger;

public class JsonSelector {
	/**
	 * These values track each SelectInfo. TYPE_FURTHER means the member is not yet read (data is
	 * null or a buffered JsonElement). TYPE_FURTHER_RESULT means data holds the decoded value.
	 * TYPE_FURTHER_TAKEN means the member was entered from the stream and can't be read again.
	 */
	private final static byte TYPE_FURTHER = 1;
	private final static byte TYPE_FURTHER_RESULT = 2;
	private final static byte TYPE_FURTHER_TAKEN = 3;

	/**
	 * BetterBeforeFormat is logged when an interest member had to be buffered because a later
	 * member was asked for first.
	 */
	private final static String BetterBeforeFormat = "It's better to handle \"%s\" before \"%s\"";
	private final static String NoSuchElementFormat = "There is no such element(%s)";
	private final static String HasTakenFormat = "The further(%s) has been taken by user";

	private Gson gson;
	/**
	 * Top of a singly linked stack of states. The bottom node holds the EmptyState made in the
	 * constructor, and ending that state throws before any pop.
	 */
	private LinkNode<SelectState> state;
	/**
	 * All stream states advance this one reader, so reading through a lower level while a nested
	 * level is open would misplace the reader.
	 */
	private JsonReader reader;

	public JsonSelector(Gson gson, JsonReader reader) {
		this.gson = gson;
		this.reader = reader;
		state = new LinkNode<JsonSelector.SelectState>();
		state.value = new EmptyState();
	}

	/**
	 * 用在进入对象、数组时，表示要对其进行操作
	 */
	void newState(SelectState s) {
		// Pushes s so that it receives every following call until endThisSelect pops it.
		LinkNode<SelectState> nn = new LinkNode<SelectState>();
		nn.value = s;
		nn.next = state;
		state = nn;
	}

	/**
	 * 选择对象并准备接下去的操作，子状态应当负责在选定的地方开始
	 */
	public JsonSelector selectObject(String... interests) throws IOException {
		// Only EmptyState, StreamAryState and AryElementState override selectObject, so calling it
		// while an object state is on top throws IllegalStateException.
		state.value.selectObject(interests);
		return this;
	}

	/**
	 * 进入数组并准备接下去的操作，子状态负责在合适的地方开始
	 * 
	 * @throws IOException
	 */
	public void selectArray() throws IOException {
		state.value.selectArray();
	}

	/**
	 * 终止对当前值的操作，清理并退出当前层级
	 * 
	 * @throws IOException
	 */
	public void endThisSelect() throws IOException {
		// The state cleans up first: a stream state skips the remaining values and consumes the
		// closing bracket. Only then is the state popped, so if cleanup throws, the stack is left
		// unchanged.
		state.value.endThisSelect();
		state = state.next;
	}

	public <T> T getNameAs(String name, Type as) throws IOException {
		// The raw Type is turned into an unchecked TypeToken, so the caller's T must match as, or
		// a ClassCastException appears where the result is assigned.
		return state.value.getNameAs(name, gson.getAdapter((TypeToken<T>) TypeToken.get(as)));
	}

	public <T> T getNameAs(String name, TypeToken<T> as) throws IOException {
		return state.value.getNameAs(name, gson.getAdapter(as));
	}

	public JsonSelector selectNameAsObj(String name, String... interests) throws IOException {
		state.value.selectNameAsObj(name, interests);
		return this;
	}

	public JsonSelector selectNameAsAry(String name) throws IOException {
		state.value.selectNameAsAry(name);
		return this;
	}

	public <T> T getAs(Type as) throws IOException {
		return state.value.getAs(gson.getAdapter((TypeToken<T>) TypeToken.get(as)));
	}

	public <T> T getAs(TypeToken<T> as) throws IOException {
		return state.value.getAs(gson.getAdapter(as));
	}

	public boolean hasNext() throws IOException {
		return state.value.hasNext();
	}

	/**
	 * Base state in which every operation throws IllegalStateException. Subclasses override only
	 * the calls that fit their level, so a call made in the wrong context fails at once.
	 */
	private static class SelectState {

		void selectObject(String... interests) throws IOException {
			throw new IllegalStateException();
		}

		void selectArray() throws IOException {
			throw new IllegalStateException();
		}

		void endThisSelect() throws IOException {
			throw new IllegalStateException();
		}

		<T> T getNameAs(String name, TypeAdapter<T> adapter) throws IOException {
			throw new IllegalStateException();
		}

		void selectNameAsObj(String name, String... interests) throws IOException {
			throw new IllegalStateException();
		}

		void selectNameAsAry(String name) throws IOException {
			throw new IllegalStateException();
		}

		<T> T getAs(TypeAdapter<T> as) throws IOException {
			throw new IllegalStateException();
		}

		boolean hasNext() throws IOException {
			throw new IllegalStateException();
		}
	}

	/**
	 * Root state over the raw reader: it can open the root object or array, or read the whole
	 * value through an adapter.
	 */
	private class EmptyState extends SelectState {
		@Override
		void selectObject(String... interests) throws IOException {
			reader.beginObject();
			newState(new StreamObjState(interests));
		}

		@Override
		void selectArray() throws IOException {
			reader.beginArray();
			newState(new StreamAryState());
		}

		@Override
		<T> T getAs(TypeAdapter<T> as) throws IOException {
			return as.read(reader);
		}

		@Override
		boolean hasNext() throws IOException {
			return reader.hasNext();
		}
	}

	/**
	 * Walks a JsonArray held in memory. Each select or getAs consumes the next element from the
	 * iterator, so hasNext should be checked first, or the iterator throws NoSuchElementException.
	 */
	private class AryElementState extends SelectState {
		private Iterator<JsonElement> iterator;

		AryElementState(JsonArray ary) {
			iterator = ary.iterator();
		}

		@Override
		void selectArray() throws IOException {
			// Throws ClassCastException when the next element is not an array.
			newState(new AryElementState((JsonArray) iterator.next()));
		}

		@Override
		void selectObject(String... interests) throws IOException {
			// interests are not passed on because an in-memory object already gives access to
			// every member.
			newState(new ObjElementState((JsonObject) iterator.next()));
		}

		@Override
		<T> T getAs(TypeAdapter<T> as) throws IOException {
			// JsonTreeReader lets the same adapter that reads streams read an element held in
			// memory.
			return as.read(new JsonTreeReader(iterator.next()));
		}

		@Override
		boolean hasNext() throws IOException {
			return iterator.hasNext();
		}

		@Override
		void endThisSelect() throws IOException {
			// The array is already fully read, so there is nothing to skip or close; only the
			// iterator is dropped.
			iterator = null;
		}
	}

	/**
	 * Gives access by name to a JsonObject held in memory, so members can be read in any order and
	 * more than once.
	 */
	private class ObjElementState extends SelectState {
		private JsonObject object;

		ObjElementState(JsonObject obj) {
			object = obj;
		}

		@Override
		<T> T getNameAs(String name, TypeAdapter<T> adapter) throws IOException {
			JsonElement e = object.get(name);
			if (e == null)
				throw new IllegalStateException(String.format(NoSuchElementFormat, name));
			return adapter.read(new JsonTreeReader(e));
		}

		@Override
		void selectNameAsObj(String name, String... interests) throws IOException {
			newState(new ObjElementState(object.getAsJsonObject(name)));
		}

		@Override
		void selectNameAsAry(String name) throws IOException {
			newState(new AryElementState(object.getAsJsonArray(name)));
		}

		@Override
		void endThisSelect() throws IOException {
			object = null;
		}
	}

	/**
	 * Streams through an array the reader has just entered with beginArray; nested selects push
	 * further stream states on the same reader.
	 */
	private class StreamAryState extends SelectState {
		@Override
		void selectArray() throws IOException {
			reader.beginArray();
			newState(new StreamAryState());
		}

		@Override
		void selectObject(String... interests) throws IOException {
			reader.beginObject();
			newState(new StreamObjState(interests));
		}

		@Override
		<T> T getAs(TypeAdapter<T> as) throws IOException {
			return as.read(reader);
		}

		@Override
		boolean hasNext() throws IOException {
			return reader.hasNext();
		}

		@Override
		void endThisSelect() throws IOException {
			// The remaining elements are skipped so that endArray finds the closing bracket;
			// ending early without this would leave the reader inside the array.
			while (reader.hasNext()) {
				reader.skipValue();
			}
			reader.endArray();
		}
	}

	/**
	 * Streams through an object the reader has entered. Members can only be read forward, so the
	 * interests name the members to buffer when they are passed while another member is sought.
	 */
	private class StreamObjState extends SelectState {
		/**
		 * Maps each interest name to its SelectInfo. Names missing from this map are skipped
		 * without buffering.
		 */
		private HashMap<String, SelectInfo> interest;

		StreamObjState(String... interests) {
			// A null varargs array gives an empty map, so no member is buffered.
			if (interests != null) {
				interest = new HashMap<String, SelectInfo>(interests.length);
				for (String item : interests) {
					interest.put(item, new SelectInfo());
				}
			} else {
				interest = new HashMap<String, SelectInfo>(0);
			}
		}

		@Override
		public <T> T getNameAs(String name, TypeAdapter<T> adapter) throws IOException {
			// 检索是否已经有这个的直接结果
			HashMap<String, SelectInfo> in = interest;
			// target is null for a name that was not declared as an interest; such a member can be
			// read only once, from the stream.
			SelectInfo target = in.get(name);

			T res = null;
			if (target != null)
				switch (target.type) {
				case TYPE_FURTHER:
					// A buffered tree is decoded once, and the decoded value replaces it, so later
					// calls return the same object without parsing again.
					if (target.data != null) {
						res = adapter.read(new JsonTreeReader((JsonElement) target.data));
						target.data = res;
						target.type = TYPE_FURTHER_RESULT;
						return res;
					}
					// Not yet met in the stream, so the search continues forward on the reader.
					break;

				case TYPE_FURTHER_RESULT:
					// Returns the earlier decoded value cast to T, even if this call passes an
					// adapter for another type.
					return (T) target.data;

				case TYPE_FURTHER_TAKEN:
					// The member was entered as a streamed object or array and its content has
					// been consumed.
					throw new IllegalStateException(String.format(HasTakenFormat, name));

				default:
					break;
				}

			// 流式解析
			JsonReader r = reader;
			// Example: with interests {"a"} and input {"a":1,"b":2}, getNameAs("b") first meets a,
			// parses it into a tree stored in a's SelectInfo and logs a hint, then decodes b. A
			// later getNameAs("a") decodes the stored tree instead of reading the stream.
			while (r.hasNext()) {
				String got = r.nextName();
				if (got.equals(name)) {
					res = adapter.read(r);
					if (target != null) {
						target.data = res;
						target.type = TYPE_FURTHER_RESULT;
					}
					return res;
				} else {
					SelectInfo info = in.get(got);
					if (info != null) {
						// 存储为未处理的
						info.data = Streams.parse(r);
						Logger.d(String.format(BetterBeforeFormat, got, name));
					} else {
						r.skipValue();
					}
				}
			}
			// Reaching the end means the name is absent or was passed earlier without being
			// buffered. The reader is then at the closing brace, which endThisSelect still
			// consumes.
			throw new IllegalStateException(String.format(NoSuchElementFormat, name));
		}

		/**
		 * Shared by selectNameAsObj and selectNameAsAry; obj chooses whether the member is entered
		 * as an object or as an array.
		 */
		private void selectFurther(boolean obj, String name, String... interests)
				throws JsonParseException, IOException {
			HashMap<String, SelectInfo> in = interest;
			SelectInfo target = in.get(name);
			if (target != null) {
				// Any type above TYPE_FURTHER means the member was already decoded or entered, so
				// it can't be selected again.
				if (target.type > TYPE_FURTHER) {
					throw new IllegalStateException(String.format(HasTakenFormat, name));
				} else if (target.data != null) {
					// A buffered member is entered as an in-memory tree state, and its type stays
					// TYPE_FURTHER, so it can be selected again later. A member of the wrong kind
					// throws ClassCastException.
					newState(obj ? new ObjElementState((JsonObject) target.data)
							: new AryElementState((JsonArray) target.data));
					return;
				}
			}

			JsonReader r = reader;
			while (r.hasNext()) {
				String got = r.nextName();
				if (got.equals(name)) {
					if (obj) {
						r.beginObject();
						newState(new StreamObjState(interests));
					} else {
						r.beginArray();
						newState(new StreamAryState());
					}
					// Entering the member from the stream consumes it, so an interest entry is
					// marked as taken to refuse later reads.
					if (target != null)
						target.type = TYPE_FURTHER_TAKEN;
					return;
				} else {
					SelectInfo info = in.get(got);
					if (info != null) {
						// 存储为未处理的
						info.data = Streams.parse(r);
						Logger.d(String.format(BetterBeforeFormat, got, name));
					} else {
						r.skipValue();
					}
				}
			}
			throw new IllegalStateException(String.format(NoSuchElementFormat, name));
		}

		void selectNameAsObj(String name, String... interests) throws IOException {
			selectFurther(true, name, interests);
		}

		void selectNameAsAry(String name) throws IOException {
			selectFurther(false, name);
		}

		void endThisSelect() throws IOException {
			// Drops the buffered interests, then skips the remaining members so that endObject
			// consumes the closing brace and the parent level can continue.
			interest = null;
			while (reader.hasNext()) {
				reader.skipValue();
			}
			reader.endObject();
		}
	}

	/**
	 * Per-interest record: type follows the TYPE_ constants, and data holds nothing, a buffered
	 * JsonElement or a decoded result.
	 */
	private static class SelectInfo {
		byte type = TYPE_FURTHER;
		Object data = null;
	}
}
