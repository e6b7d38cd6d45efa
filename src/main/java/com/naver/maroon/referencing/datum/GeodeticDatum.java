/*
 * Models a geodetic datum as an ellipsoid, a prime meridian, optional Bursa-Wolf shift parameters
 * toward other datums, and optional forward and inverse transforms. The constructor deep-copies
 * the Bursa-Wolf array, and the lookups, equality and WKT output all read that stored array.
 * getAffineTransform finds a datum-to-datum matrix in three ways: a direct entry on the source, an
 * inverted entry on the target, or a two-step path through a datum that both sides reference.
 * getTransform and getInverseTransform expose the stored transforms as MathTransform objects.
 */
package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.operation.MathTransform;
import com.naver.maroon.referencing.operation.matrix.XMatrix;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GeodeticDatum extends Datum implements Serializable {

        
        private static final long serialVersionUID = 333666588197332227L;
        
        /**
         * Built with no Bursa-Wolf parameters and no transforms, so it takes part in shift lookups
         * only as the target datum named by another datum's parameters.
         */
        public static GeodeticDatum WGS84 = new GeodeticDatum(
                "World Geodetic System 1984", 
                new Authority("EPSG", "4326"), 
                Ellipsoid.WGS84, 
                PrimeMeridian.GREENWICH, 
                null, null, null);
        
        private Ellipsoid fEllipsoid;
        private PrimeMeridian fPrimeMeridian;
        /**
         * Each entry's targetDatum names the datum it shifts toward. This is either null or
         * non-empty when set by the constructor, but setBursaWolf can replace it.
         */
        private BursaWolfParameters[] fBursaWolf;
        private Transform fTransform;
        private Transform fInverseTransform;
        
        public GeodeticDatum(
                String name, 
                Authority auth,
                Ellipsoid ellipsoid, 
                PrimeMeridian primeMeridian,
                BursaWolfParameters[] bwps, 
                Transform transform,
                Transform inverseTransform){
                
                super(name, auth);
                
                fEllipsoid = ellipsoid;
                fPrimeMeridian = primeMeridian;

                // An empty array is stored as null, so the later null checks also cover the "no
                // parameters" case. A non-empty array is copied, and each element is cloned, so
                // later edits to the caller's array or its entries do not reach this datum. A null
                // element makes the clone call throw NullPointerException.
                BursaWolfParameters[] bursaWolf = bwps;
                
                if(bursaWolf != null){
                        if(bursaWolf.length == 0){
                                bursaWolf = null;
                        }else{
                                bursaWolf = bursaWolf.clone();
                                for(int i = 0; i < bursaWolf.length; i++){
                                        bursaWolf[i] = (BursaWolfParameters)bursaWolf[i].clone();
                                }
                        }
                }
                fBursaWolf = bursaWolf;
                fTransform = transform;
                fInverseTransform = inverseTransform;
        }
        
        public void setBursaWolf(BursaWolfParameters bursaWolf){
                // Replaces any existing entries with a one-element array holding the given object
                // itself, without cloning it as the constructor does.
                fBursaWolf = new BursaWolfParameters[]{bursaWolf};
        }
        
        public Ellipsoid getEllipsoid(){
                return fEllipsoid;
        }
        
        public PrimeMeridian getPrimeMeridian(){
                return fPrimeMeridian;
        }
        
        public static XMatrix getAffineTransform(GeodeticDatum source, GeodeticDatum target){
                return getAffineTransform(source, target, null);
        }
        
        /**
         * The exclusion set holds the datums already on the current recursive search path, and
         * stays null until the shared-datum search first needs it. The method returns null when
         * none of the three strategies finds a matrix.
         */
        private static XMatrix getAffineTransform(GeodeticDatum source, GeodeticDatum target, Set<GeodeticDatum> exclusion){

                XMatrix affine;
                
                // Strategy one: the first entry in the source's own list whose target equals the
                // requested target datum gives the matrix directly.
                if(source instanceof GeodeticDatum){
                        BursaWolfParameters[] bursaWolf = source.fBursaWolf;
                        if(bursaWolf != null){
                                for(int i = 0; i < bursaWolf.length; i++){
                                        BursaWolfParameters transformation = bursaWolf[i];
                                        if(target.equals(transformation.targetDatum)){
                                                affine = transformation.getAffineTransform();
                                                return affine;
                                        }
                                }
                        }                                
                }
                
                // Strategy two: the target holds parameters toward the source, so that matrix is
                // inverted in place to run from source to target.
                if(target instanceof GeodeticDatum){
                        BursaWolfParameters[] bursaWolf = target.fBursaWolf;
                        if(bursaWolf != null){
                                for(int i = 0; i < bursaWolf.length; i++){
                                        BursaWolfParameters transformation = bursaWolf[i];
                                        if(source.equals(transformation.targetDatum)){
                                                affine = transformation.getAffineTransform();
                                                affine.invert();
                                                return affine;
                                        }
                                }
                        }                                
                }
                
                // Try a path through a datum shared by both sides, guarding against cycles
                if(source instanceof GeodeticDatum && target instanceof GeodeticDatum){
                        BursaWolfParameters[] sourceParam = source.fBursaWolf;
                        BursaWolfParameters[] targetParam = target.fBursaWolf;
                        if(sourceParam != null && targetParam != null){
                                for(int i = 0; i < sourceParam.length; i++){
                                        GeodeticDatum sourceStep = sourceParam[i].targetDatum;
                                        for(int j = 0; j < targetParam.length; j++){
                                                GeodeticDatum targetStep = targetParam[j].targetDatum;
                                                // Both sides have a shift toward the same
                                                // intermediate datum. For example, if A and B each
                                                // have an entry toward WGS84, step1 is A to WGS84
                                                // (strategy one) and step2 is WGS84 to B (strategy
                                                // two, inverted).
                                                if(sourceStep.equals(targetStep)){
                                                        if(exclusion == null){
                                                                exclusion = new HashSet<GeodeticDatum>();
                                                        }
                                                        // If source or target is already in the set, this
                                                        // pair is already being resolved higher up the
                                                        // recursion, so it is skipped; this stops endless
                                                        // recursion through cyclic references.
                                                        if(exclusion.add(source)){
                                                                if(exclusion.add(target)){
                                                                        XMatrix step1 = getAffineTransform(source, sourceStep, exclusion);
                                                                        if(step1 != null){
                                                                                XMatrix step2 = getAffineTransform(targetStep, target, exclusion);
                                                                                if(step2 != null){
                                                                                        // The two step matrices are multiplied together,
                                                                                        // with step2 as the receiver, and the product is
                                                                                        // returned.
                                                                                        step2.multiply(step1);
                                                                                        return step2;
                                                                                }
                                                                        }
                                                                        // On failure the pair is taken out of the set again,
                                                                        // so other branches of the search can still pass
                                                                        // through these datums.
                                                                        exclusion.remove(target);
                                                                }
                                                                exclusion.remove(source);
                                                        }
                                                }
                                        }
                                }
                        }                                
                }

                return null;
                
        }

        /**
         * Returns a clone of the first entry whose target equals the given datum, so callers
         * cannot change the stored parameters. Returns null if there is no match or no list. A
         * null target throws NullPointerException.
         */
        public BursaWolfParameters getBursaWolfParameters(GeodeticDatum target) {

                BursaWolfParameters bursaWolfPoss = null;
                if(fBursaWolf != null){
                        for(int i = 0; i < fBursaWolf.length; i++){
                                BursaWolfParameters candidate = fBursaWolf[i];
                                if(target.equals(candidate.targetDatum)){
                                        bursaWolfPoss = (BursaWolfParameters)candidate.clone();
                                        break;
                                }
                        }
                }
                return bursaWolfPoss;
                
        }
        
        @Override
        public int hashCode(){
                // Uses only the ellipsoid's semi-major axis, truncated to an int, and throws if
                // the ellipsoid is null.
                return (int)fEllipsoid.getSemiMajorAxis();
        }
        
        @Override
        public boolean equals(Object object){
                boolean equal = false;
                if(object == this){
                        equal = true;
                }else if(object instanceof GeodeticDatum){
                        GeodeticDatum geodeticDatum = (GeodeticDatum)object;
                        // Forward transforms must both be null, or both non-null and equal. The
                        // name, authority and inverse transform are not compared.
                        if(fTransform != null && geodeticDatum.fTransform != null){
                                if(!fTransform.equals(geodeticDatum.fTransform)){
                                        return equal;
                                }
                        }else{
                                if(fTransform != geodeticDatum.fTransform){
                                        return equal;
                                }
                        }
                        if(fEllipsoid.equals(geodeticDatum.fEllipsoid)){
                                if(fPrimeMeridian.equals(geodeticDatum.fPrimeMeridian)){
                                        // Arrays.equals compares entries in order, so the same
                                        // parameters listed in a different order count as unequal.
                                        // Two null arrays count as equal.
                                        equal = Arrays.equals(fBursaWolf, geodeticDatum.fBursaWolf);
                                }
                        }
                }
                return equal;
        }
        
        @Override
        public String toWKT() throws UnsupportedOperationException {
                
                // The output has the form DATUM["name",<ellipsoid
                // WKT>,TOWGS84[dx,dy,dz,ex,ey,ez,ppm],TRANSFORM["method","params"],INVERSE_TRANSFORM[...]
                // followed by the authority and a closing bracket; each optional part appears only
                // when its field is set.
                StringBuffer sb = new StringBuffer();
                sb.append("DATUM[\"");
                sb.append(getName());
                sb.append("\",");
                sb.append(fEllipsoid.toWKT());
                if(fBursaWolf != null && fBursaWolf.length > 0){
                        sb.append(",");
                        sb.append("TOWGS84[");
                        // Only the first Bursa-Wolf entry is written; any others are left out of
                        // the WKT.
                        BursaWolfParameters param = fBursaWolf[0];
                        WKTHelper.appendObject(param.dx, sb);
                        sb.append(",");
                        WKTHelper.appendObject(param.dy, sb);
                        sb.append(",");
                        WKTHelper.appendObject(param.dz, sb);
                        sb.append(",");
                        WKTHelper.appendObject(param.ex, sb);
                        sb.append(",");
                        WKTHelper.appendObject(param.ey, sb);
                        sb.append(",");
                        WKTHelper.appendObject(param.ez, sb);
                        sb.append(",");
                        WKTHelper.appendObject(param.ppm, sb);
                        sb.append("]");
                }
                if(fTransform != null){
                        sb.append(",");
                        sb.append("TRANSFORM[");
                        sb.append("\"").append(fTransform.getMethod()).append("\"");
                        sb.append(",\"").append(fTransform.getParamString()).append("\"");
                        sb.append("]");
                }
                if(fInverseTransform != null){
                        sb.append(",");
                        sb.append("INVERSE_TRANSFORM[");
                        sb.append("\"").append(fInverseTransform.getMethod()).append("\"");
                        sb.append(",\"").append(fInverseTransform.getParamString()).append("\"");
                        sb.append("]");
                }
                WKTHelper.appendAuthority(sb, getAuthority(), true);
                sb.append("]");
                return sb.toString();
                
        }
        
        public MathTransform getTransform(){
                return fTransform != null ? fTransform.getMathTransform() : null;
        }
        
        /**
         * Prefers the inverse of the explicitly supplied inverse transform, falls back to
         * inverting the forward transform, and returns null when neither exists. Any exception
         * from inverse() is rethrown wrapped in a RuntimeException.
         */
        public MathTransform getInverseTransform(){
                try{
                        return fInverseTransform == null ? (
                                fTransform != null ? fTransform.getMathTransform().inverse() : null
                        ) : fInverseTransform.getMathTransform().inverse();
                }catch(Exception e){
                        throw new RuntimeException(e);
                }
        }

}
