/*
 * Describes the app's SQLite tables as a greenDAO schema and generates the entity and DAO classes
 * into the folder named by the first argument. Each Entity below becomes one table and one
 * generated class. The generated entity constructors take the properties in the order they are
 * added here, and TWDownloadHelper builds rows with those constructors positionally. Only
 * ContentPackage and ContentPackagePublication get a generated relation; the other tables refer to
 * each other through plain id columns.
 */
package com.ixtazo.twpublishing.build;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import java.io.File;

/** Build-time greenDAO schema of the app's database; run in generate-sources, writes Java into args[0]. */
public final class DaoGen {
    public static void main(String[] args) throws Exception {
        // The first argument is required: without it the array access throws before anything is
        // written.
        File out = new File(args[0]);
        out.mkdirs();
        // Version 1 is the schema version that DaoMaster.DevOpenHelper compares against the stored
        // database; raising it makes that helper drop and recreate all tables.
        Schema schema = new Schema(1, "com.ixtazo.twpublishing.dao");

        Entity contentPackage = schema.addEntity("ContentPackage");
        // Server ids are the keys here, so they are explicit longs. Only PublicationPageContent
        // and ContentItemMapping use local autoincrement ids, because their rows have no server
        // id.
        contentPackage.addLongProperty("contentPackageID").primaryKey().notNull();
        contentPackage.addBooleanProperty("contentPackageDownloaded").notNull();
        contentPackage.addStringProperty("contentPackageName");
        contentPackage.addDateProperty("contentPackagePublicationDate");
        contentPackage.addDateProperty("contentPackageExpirationDate");
        contentPackage.addStringProperty("contentPackageFormat");
        contentPackage.addStringProperty("contentPackageStatus");
        contentPackage.addStringProperty("contentPackageiTunesID");
        contentPackage.addStringProperty("contentPackagePrice");
        contentPackage.addStringProperty("quality");
        contentPackage.addStringProperty("downloadToken");
        // notNull makes the generated field and getter a primitive (int or boolean) rather than a
        // boxed type.
        contentPackage.addIntProperty("thumbnailPublicationPageID").notNull();

        Entity publication = schema.addEntity("ContentPackagePublication");
        publication.addLongProperty("publicationID").primaryKey().notNull();
        // getProperty keeps a handle on the column so the to-many relation below can use it as its
        // foreign key.
        Property publicationPackageID = publication.addLongProperty("contentPackageID").notNull().getProperty();
        publication.addStringProperty("publicationName");
        publication.addStringProperty("publicationTitleFormat");
        publication.addBooleanProperty("downloaded").notNull();
        // Generates ContentPackage.getPublications(), which loads on its first call the
        // publications whose contentPackageID equals the package's id.
        contentPackage.addToMany(publication, publicationPackageID, "publications");

        Entity page = schema.addEntity("PublicationPage");
        page.addLongProperty("publicationPageID").primaryKey().notNull();
        page.addLongProperty("publicationID").notNull();
        page.addIntProperty("pageNumber").notNull();
        page.addStringProperty("category");

        Entity pageContent = schema.addEntity("PublicationPageContent");
        // A null id on insert lets SQLite assign the row id; TWDownloadHelper passes null for this
        // column.
        pageContent.addIdProperty().autoincrement();
        pageContent.addIntProperty("contentID").notNull();
        pageContent.addLongProperty("publicationID").notNull();
        pageContent.addLongProperty("publicationPageID").notNull();
        pageContent.addDoubleProperty("startX").notNull();
        pageContent.addDoubleProperty("startY").notNull();
        pageContent.addDoubleProperty("width").notNull();
        pageContent.addDoubleProperty("height").notNull();

        Entity pageContentItem = schema.addEntity("PublicationPageContentItem");
        pageContentItem.addLongProperty("publicationPageContentItemID").primaryKey().notNull();
        pageContentItem.addLongProperty("contentID").notNull();
        pageContentItem.addLongProperty("publicationID").notNull();

        Entity mapping = schema.addEntity("ContentItemMapping");
        mapping.addIdProperty().autoincrement();
        mapping.addLongProperty("contentItemID").notNull();
        mapping.addLongProperty("publicationPageContentItemID").notNull();
        mapping.addLongProperty("publicationID").notNull();

        Entity contentItem = schema.addEntity("ContentItem");
        contentItem.addLongProperty("contentItemId").primaryKey().notNull();
        contentItem.addIntProperty("contentID").notNull();
        contentItem.addStringProperty("contentType");
        contentItem.addStringProperty("text");
        contentItem.addStringProperty("fileName");

        Entity content = schema.addEntity("Content");
        content.addLongProperty("contentID").primaryKey().notNull();
        content.addLongProperty("publicationID").notNull();
        content.addStringProperty("title");

        // generateAll writes DaoMaster, DaoSession, each entity and each DAO under out, in the
        // schema's package folders.
        new DaoGenerator().generateAll(schema, out.getPath());
    }
}
