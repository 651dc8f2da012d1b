/*
 * Checks the motion signal store's cap and ordering. Past 2,000 rows the oldest 200 are dropped,
 * batches come oldest first with ids from 1, and deleting an empty id list changes nothing.
 */
import com.melveza.androidsignals.MotionSignalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MotionSignalStoreTest {
  private val store = MotionSignalStore(RuntimeEnvironment.getApplication())

  @After
  fun close() = store.close()

  @Test
  fun pastTwoThousandRowsTheOldestTwoHundredGo() {
    // One transaction wraps 2,001 inserts. After the last one, 1,801 rows remain, starting at n =
    // 200.
    store.writableDatabase.beginTransaction()
    repeat(2001) { store.insert("{\"n\":$it}") }
    store.writableDatabase.setTransactionSuccessful()
    store.writableDatabase.endTransaction()
    assertEquals(1801L, store.count())
    assertEquals("{\"n\":200}", store.loadBatch(1).single().payloadJson)
  }

  @Test
  fun batchesComeOldestFirstAndAnEmptyIdListDeletesNothing() {
    repeat(3) { store.insert("{\"n\":$it}") }
    assertEquals(listOf(1L, 2L), store.loadBatch(2).map { it.id })
    store.deleteByIds(emptyList())
    store.deleteByIds(listOf(1L))
    assertEquals(listOf("{\"n\":1}", "{\"n\":2}"), store.loadBatch().map { it.payloadJson })
  }
}
