/*
 * Converts content collections into Base64 strings of ObjectOutputStream data made of counts and
 * local storage ids, and rebuilds them by resolving each id through a Queryable. A separate pair
 * of methods writes and reads whole objects with Java serialization. The write methods log any
 * IOException and return null, so null marks failure. The read methods take an ObjectInputStream
 * the caller has already positioned, and they let IOException and SQLException propagate.
 */
package com.ixvevo.android.discover.library.operation;

import android.util.Base64;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {


    @Inject
    public PersistenceUtils() { }


    /**
     * Reads one block in the layout writeObjectCollectionsForPersistence emits per collection: an
     * int count, then that many UTF ids. Each id is looked up and added; a null lookup is logged
     * and skipped, so fewer items than the count may be added while the stream still moves past
     * every id. The writer emits no outer count, so each call here consumes exactly one block.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream ois, Collection<T> objects, Queryable<T> queryObj) throws IOException, SQLException {

        int objectCount = ois.readInt();

        for(int idx = 0; idx < objectCount; idx++){

            String objId = ois.readUTF();

            T object = queryObj.queryForId(objId);

            if(object != null) {
                objects.add(object);
            } else {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "+objId);
            }

        }

    }



    public String writeObjectCollectionsForPersistence (Iterable<? extends Collection<? extends Content<?>>> objectLists) throws IOException {

        String serializedObject = null;
        ByteArrayOutputStream baos = null;

        try {

            baos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // No count of collections is written, only one block after another; for example, lists
            // [a, b] and [c] become 2, a's id, b's id, 1, c's id.
            for(Collection objects : objectLists){

                //Synchronize on the objects from our list to ensure we don't get modified
                synchronized (objects) {

                    oos.writeInt(objects.size());

                    for(Object object: objects){

                        Content<?> content = (Content<?>) object;
                        oos.writeUTF(content.getLocalStorageId());

                    }


                }
            }

            // Closing flushes the object stream's buffered data into baos before its bytes are
            // taken; reading the array first could miss data.
            oos.close();
            // Base64.DEFAULT inserts line breaks into the output.
            serializedObject = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch(IOException ioe) {
            DpsLog.e(DpsLogCategory.DATABASE, ioe, "There was a problem serializing the collections of content");
        } finally {
            try {
                if(baos != null) baos.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            }
        }



        return serializedObject;

    }



    /**
     * Expects the writeObjectMapForPersistence layout: an entry count, then for each entry its id
     * count, its key and its ids, with the count coming before the key. Each key maps to a new
     * list, and lookups that return null are logged and dropped. A repeated key replaces the
     * earlier list in objectMap.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream ois, Map<String, ArrayList<T>> objectMap, Queryable<T> queryObj) throws IOException, SQLException {

        int parts = ois.readInt();

        for(int idx = 0; idx < parts; idx++){


            int objectCount = ois.readInt();

            String ancestorId = ois.readUTF();

            ArrayList<T> filteredObjects = new ArrayList<T>();

            for(int objIdx = 0; objIdx < objectCount; objIdx++) {

                String objId = ois.readUTF();

                T object = queryObj.queryForId(objId);


                if(object != null) {
                    filteredObjects.add(object);
                } else {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "+objId);
                }

            }

            objectMap.put(ancestorId, filteredObjects);



        }

    }




    public String writeObjectMapForPersistence (Map<String, ? extends Collection<? extends Content<?>>> objects) throws IOException {

        String serializedObject = null;
        ByteArrayOutputStream baos = null;

        try {

            baos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeInt(objects.size());


            for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : objects.entrySet()){

                //Synchronize on the entry from our map to ensure we don't get modified
                synchronized (entry) {

                    // The lock above is on the Map.Entry object, not on the collection it holds.
                    Collection<? extends Content<?>> value = entry.getValue();

                    // The size is written before the key, matching the read order in
                    // readPersistedObjectMap; swapping either side breaks decoding.
                    oos.writeInt(value.size());

                    oos.writeUTF(entry.getKey());

                    for(Object object: value){

                        Content<?> content = (Content<?>) object;
                        oos.writeUTF(content.getLocalStorageId());

                    }

                }

            }

            oos.close();
            serializedObject = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch(IOException ioe) {
            DpsLog.e(DpsLogCategory.DATABASE, ioe, "There was a problem serializing the collections of content");
        } finally {
            try {
                if(baos != null) baos.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            }
        }


        return serializedObject;

    }




    /**
     * Returns null both when null was stored and when the class cannot be found, which is logged;
     * an IOException from the stream propagates.
     */
    public Object readPersistedObject(ObjectInputStream ois) throws IOException {

        Object persistedObject = null;
        try {
            persistedObject = ois.readObject();


            if(persistedObject == null) DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
        } catch (ClassNotFoundException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }


        return persistedObject;
    }






    /**
     * objectToPersist must be Serializable. Otherwise writeObject throws NotSerializableException,
     * an IOException, which is logged and turned into a null return.
     */
    public <T> String writeObjectForPersistence(T objectToPersist) throws IOException {

        String serializedObject = null;
        ByteArrayOutputStream baos = null;

        try {

            baos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(objectToPersist);
            oos.close();
            serializedObject = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch(IOException ioe) {
            DpsLog.e(DpsLogCategory.DATABASE, ioe, "There was a problem serializing the content");
        } finally {
            try {
                if(baos != null) baos.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
            }
        }

        return serializedObject;

    }


}
