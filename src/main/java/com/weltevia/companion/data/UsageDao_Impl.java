/*
 * Stores and reads usage rows in the `usage_records` table through a Room database, with each call
 * handed to `CoroutinesRoom.execute` so the caller suspends instead of blocking. `insert` writes
 * one `UsageRecord` through a prepared insertion adapter inside its own transaction. `recent` and
 * `between` each bind their arguments into a pooled query, walk the cursor row by row into new
 * `UsageRecord` objects and release the cursor and query when done. All three methods share only
 * the database handle and the insertion adapter built in the constructor.
 */
package com.weltevia.companion.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UsageDao_Impl implements UsageDao {
  // Shared by the insertion adapter and every query, so all reads and writes go to the same
  // database.
  private final RoomDatabase __db;

  // Built once in the constructor and reused, so the insert statement is prepared against the same
  // database handle on every call.
  private final EntityInsertionAdapter<UsageRecord> __insertionAdapterOfUsageRecord;

  public UsageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUsageRecord = new EntityInsertionAdapter<UsageRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, which on an auto-increment key lets SQLite
        // choose the id. Any other id is kept as given. OR ABORT makes a conflicting row, such as
        // a repeated id, throw instead of replacing the existing one.
        return "INSERT OR ABORT INTO `usage_records` (`id`,`timestamp`,`inputTokens`,`outputTokens`,`audioSecondsIn`,`audioSecondsOut`,`apiKeyType`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UsageRecord entity) {
        // Bind positions 1 to 7 must follow the column order in the INSERT text above. Reordering
        // either side would store values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestamp());
        statement.bindLong(3, entity.getInputTokens());
        statement.bindLong(4, entity.getOutputTokens());
        statement.bindDouble(5, entity.getAudioSecondsIn());
        statement.bindDouble(6, entity.getAudioSecondsOut());
        statement.bindString(7, entity.getApiKeyType());
      }
    };
  }

  @Override
  public Object insert(final UsageRecord record, final Continuation<? super Unit> $completion) {
    // `true` asks Room to run the callable on its transaction executor. The returned Object is the
    // coroutine result or the suspend marker.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, `setTransactionSuccessful` is skipped and `endTransaction` in the
        // finally block rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfUsageRecord.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object recent(final int limit, final Continuation<? super List<UsageRecord>> $completion) {
    // Newest first. With timestamps 100, 300 and 200 and a limit of 2, the result is 300, then
    // 200. A limit of 0 gives an empty list, and a negative limit means no upper bound in SQLite.
    final String _sql = "SELECT * FROM usage_records ORDER BY timestamp DESC LIMIT ?";
    // The query comes from a shared pool, so it must be released exactly once, after the cursor is
    // finished with, as the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Lets Room cancel the running SQLite query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<UsageRecord>>() {
      @Override
      @NonNull
      public List<UsageRecord> call() throws Exception {
        // Column indexes are looked up by name once before the loop. `getColumnIndexOrThrow` fails
        // fast if a column is missing.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInputTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "inputTokens");
          final int _cursorIndexOfOutputTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "outputTokens");
          final int _cursorIndexOfAudioSecondsIn = CursorUtil.getColumnIndexOrThrow(_cursor, "audioSecondsIn");
          final int _cursorIndexOfAudioSecondsOut = CursorUtil.getColumnIndexOrThrow(_cursor, "audioSecondsOut");
          final int _cursorIndexOfApiKeyType = CursorUtil.getColumnIndexOrThrow(_cursor, "apiKeyType");
          // The cursor's row count is used only as the starting capacity. An empty result returns
          // an empty list, never null.
          final List<UsageRecord> _result = new ArrayList<UsageRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UsageRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpInputTokens;
            _tmpInputTokens = _cursor.getInt(_cursorIndexOfInputTokens);
            final int _tmpOutputTokens;
            _tmpOutputTokens = _cursor.getInt(_cursorIndexOfOutputTokens);
            final double _tmpAudioSecondsIn;
            _tmpAudioSecondsIn = _cursor.getDouble(_cursorIndexOfAudioSecondsIn);
            final double _tmpAudioSecondsOut;
            _tmpAudioSecondsOut = _cursor.getDouble(_cursorIndexOfAudioSecondsOut);
            final String _tmpApiKeyType;
            _tmpApiKeyType = _cursor.getString(_cursorIndexOfApiKeyType);
            _item = new UsageRecord(_tmpId,_tmpTimestamp,_tmpInputTokens,_tmpOutputTokens,_tmpAudioSecondsIn,_tmpAudioSecondsOut,_tmpApiKeyType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the statement goes back to the pool, on both the normal
          // path and the error path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object between(final long fromMillis, final long toMillis,
      final Continuation<? super List<UsageRecord>> $completion) {
    // The range is half-open, so `from` is included and `to` is excluded. With from=1000 and
    // to=2000, a row at 1000 is returned and a row at 2000 is not, so back-to-back ranges never
    // count a row twice. If `from` is at or after `to`, the result is empty.
    final String _sql = "SELECT * FROM usage_records WHERE timestamp >= ? AND timestamp < ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // `false` runs this as a plain read, outside a transaction, on Room's query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<UsageRecord>>() {
      @Override
      @NonNull
      public List<UsageRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInputTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "inputTokens");
          final int _cursorIndexOfOutputTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "outputTokens");
          final int _cursorIndexOfAudioSecondsIn = CursorUtil.getColumnIndexOrThrow(_cursor, "audioSecondsIn");
          final int _cursorIndexOfAudioSecondsOut = CursorUtil.getColumnIndexOrThrow(_cursor, "audioSecondsOut");
          final int _cursorIndexOfApiKeyType = CursorUtil.getColumnIndexOrThrow(_cursor, "apiKeyType");
          final List<UsageRecord> _result = new ArrayList<UsageRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UsageRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpInputTokens;
            _tmpInputTokens = _cursor.getInt(_cursorIndexOfInputTokens);
            final int _tmpOutputTokens;
            _tmpOutputTokens = _cursor.getInt(_cursorIndexOfOutputTokens);
            final double _tmpAudioSecondsIn;
            _tmpAudioSecondsIn = _cursor.getDouble(_cursorIndexOfAudioSecondsIn);
            final double _tmpAudioSecondsOut;
            _tmpAudioSecondsOut = _cursor.getDouble(_cursorIndexOfAudioSecondsOut);
            final String _tmpApiKeyType;
            _tmpApiKeyType = _cursor.getString(_cursorIndexOfApiKeyType);
            _item = new UsageRecord(_tmpId,_tmpTimestamp,_tmpInputTokens,_tmpOutputTokens,_tmpAudioSecondsIn,_tmpAudioSecondsOut,_tmpApiKeyType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a long, int, double or String, so
  // no type converters are involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
