/*
 * Builds a street address from a geocoder's list of Address results. For each field it keeps the
 * first non-null value in list order, and the field defaults stand when none appears. A null or
 * empty list leaves every field at its default, and the getters just return the chosen values.
 */
package com.valbedex.camioneta4000taxi;

import android.location.Address;
import android.util.Log;

import java.util.List;

public class Direccion {
    private String calle="No localizada",
            numero="0",
            colonia="NL",
            delegacion="Ciudad de México",
            estado="No localizada";


    public Direccion(List<Address> list_address){
        // Each flag marks a field as already filled, so a later entry never overwrites an earlier
        // match.
        boolean bcalle=false,
                bnumero=false,
                bcolonia=false,
                bdelegacion=false,
                bestado=false;

        if(list_address!=null){
            for(int i=0;i<list_address.size();i++ ){
                Address add = list_address.get(i);

                if (!bcalle && add.getThoroughfare()!=null){
                    calle=add.getThoroughfare();
                    bcalle=true;
                    Log.d("ADR","Encontramos calle: "+this.calle);
                }

                if (!bnumero && add.getSubThoroughfare() !=null){
                    numero=add.getSubThoroughfare();
                    bnumero=true;
                    Log.d("ADR","Encontramos numero: "+this.numero);
                }

                if (!bcolonia && add.getSubLocality() !=null){
                    colonia=add.getSubLocality();
                    bcolonia=true;
                    Log.d("ADR","Encontramos colonia: "+this.colonia);
                }

                // Locality is preferred over sub-admin area, and a value equal to "Ciudad de
                // México" is passed over so a later entry can supply it. At index 4 the first
                // address line is also tried, so the fifth entry can fill the field even when both
                // areas are null.
                if (!bdelegacion && (add.getLocality()!=null || add.getSubAdminArea()!=null || i==4 )){

                    if (add.getLocality()!=null && !add.getLocality().equals("Ciudad de México") ){
                        delegacion=add.getLocality();
                        bdelegacion=true;
                        Log.d("ADR","Encontramos delegacion: "+this.delegacion);
                    }else if(add.getSubAdminArea()!=null && !add.getSubAdminArea().equals("Ciudad de México")){
                        delegacion=add.getSubAdminArea();
                        bdelegacion=true;
                        Log.d("ADR","Encontramos delegacion: "+this.delegacion);
                    }else if(i==4 && add.getAddressLine(0)!=null && !add.getAddressLine(0).equals("Ciudad de México")){
                        delegacion=add.getAddressLine(0);
                        bdelegacion=true;
                        Log.d("ADR","Encontramos delegacion: "+this.delegacion);
                    }else{
                        Log.i("ADR","indice="+i+" "+add.toString());
                    }


                }

                // Estado is the admin area of the first entry with a sub-locality and an admin area.
                if (!bestado && add.getSubLocality() !=null && add.getAdminArea() !=null){
                    estado=add.getAdminArea();
                    bestado=true;
                }


            }

        }





    }

    public String getCalle() {
        return calle;
    }

    public String getNumero() {
        return numero;
    }

    public String getColonia() {
        return colonia;
    }

    public String getDelegacion() {
        return delegacion;
    }

    public String getEstado() {
        return estado;
    }
}
