/*
 * Runs the vehicle step of an operator registration for the server record named by the "id" extra.
 * It covers brand, plates, unit, year, colour, site, a promotion code and an insurance date. On
 * creation it requests the stored values to fill the form. Saving takes two requests in order. The
 * button checks every field and first validates the promotion code, and any reply other than "no"
 * sends all fields under key "guardado". A positive numeric reply to that save opens
 * NuevoOperadorActivity3 with the reply as its id. The date comes from a DatePickerDialog created
 * through the older showDialog/onCreateDialog pair, and it is kept in vseguro.
 */
package com.valbedex.camioneta4000taxi;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NuevoOperadorActivity2 extends ActivityCibox implements View.OnClickListener {
	
	// Solicitudes 2
	
	private EditText marca;
	private EditText placas;
	private EditText unidad;
	private EditText anio;
	private EditText color;
	private EditText sitio;
	/**
	 * The promotion code is required and is checked by the server before the rest of the form is
	 * saved.
	 */
	private EditText codPromo;
	private Button btn_fecha_seguro;
	
	private ConsultaServidor consultor;
	
	/**
	 * Taken once when the activity is built; the date button reads the start day, month and year
	 * of the picker from it.
	 */
	private Calendar cal = Calendar.getInstance();
	private int day;
	private int month;
	private int year;
	/**
	 * Insurance date as text; it stays empty until a date is picked or loaded, which keeps the
	 * required-field check failing.
	 */
	private String vseguro = "";
	
	/**
	 * Characters refused by the plates filter when they make up the inserted text.
	 */
	private String blockCharacterSet = "~#^|$%&*!-_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nuevo_operador_2);
		

		marca = (EditText) findViewById(R.id.textMarca);
		marca.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		placas = (EditText) findViewById(R.id.textPlacas);
		placas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		// Plates accept only letters and digits, enforced by filter as the user types or pastes.
		placas.setFilters(new InputFilter[] { filter });
		unidad = (EditText) findViewById(R.id.textUnidad);
		unidad.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		anio = (EditText) findViewById(R.id.textAnio);
		color = (EditText) findViewById(R.id.textColor);
		color.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		sitio = (EditText) findViewById(R.id.textSitio);
		sitio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		codPromo = (EditText) findViewById(R.id.textCodigoPromo);
		codPromo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		
		Button btn_op_nuevo_3 = (Button) findViewById(R.id.btn_op_nuevo_3);
		btn_op_nuevo_3.setOnClickListener(this);
		btn_fecha_seguro = (Button) findViewById(R.id.btn_fecha_seguro);
		btn_fecha_seguro.setOnClickListener(this);

		ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(2);
		
		// Request "4" with key "datos" asks for the vehicle data already stored for this id.
		variables.add(new BasicNameValuePair("nv", "4"));
		variables.add(new BasicNameValuePair("id", getIntent().getExtras().getString("id")));
		
		consultor = new ConsultaServidor(this, 
				ServicioWeb.servidor()+"/upfotop/GuardaNuevoOperador.php", variables, "datos");
		consultor.ejecutar();	
	}

	
	// Para la fecha
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_fecha_seguro:
	           // get the current date
            day = cal.get(Calendar.DAY_OF_MONTH);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            
            // Dialog id 0 goes to onCreateDialog, which builds the picker from the day, month and
            // year just set.
            showDialog(0);
            break;
        case R.id.btn_op_nuevo_3:
        	//Comprobar si el codigo existe, si es el cado enviar a la sigte pantalla
        	if (marca.getText().toString().trim().equalsIgnoreCase("") ||
        		placas.getText().toString().trim().equalsIgnoreCase("") ||
        		unidad.getText().toString().trim().equalsIgnoreCase("") ||
        		anio.getText().toString().trim().equalsIgnoreCase("") ||
        		color.getText().toString().trim().equalsIgnoreCase("") ||
        		sitio.getText().toString().trim().equalsIgnoreCase("") ||
        		codPromo.getText().toString().trim().equalsIgnoreCase("") ||
        		vseguro.trim().equalsIgnoreCase("")) {
        		Toast.makeText(this, "Todos los campos son obligatorios", Toast.LENGTH_LONG).show();
        	} else {
        		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>(2);
        		
        		// Request "6" sends only the id and the upper-cased code, and the reply arrives
        		// with key "codigoPromocion".
        		vars.add(new BasicNameValuePair("nv", "6"));
        		vars.add(new BasicNameValuePair("id", getIntent().getExtras().getString("id")));
        		vars.add(new BasicNameValuePair("codPromo", codPromo.getText().toString().trim().toUpperCase()));
        				
        		consultor = new ConsultaServidor(this, 
        				ServicioWeb.servidor()+"/upfotop/GuardaNuevoOperador.php", vars, "codigoPromocion");
        		consultor.ejecutar();	
        	}	
        		
			break;
		default:
			break;
		}

	}
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// The dialog id is not looked at; every request gets a date picker bound to
		// datePickerListener.
		DatePickerDialog _date = new DatePickerDialog(this, datePickerListener, year, month, day);
		
		return _date;
	}

    private DatePickerDialog.OnDateSetListener datePickerListener 
    	= new DatePickerDialog.OnDateSetListener() {

		// When dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			String m2 = "";
            // The month from the picker starts at 0, so 1 is added and a leading "0" pads it below
            // 10: month index 2 becomes "03". The day is not padded, so day 5 stays "5".
            if( (selectedMonth+1) < 10 )
            	m2 = "0";
			vseguro = selectedYear + "-" + m2 + (selectedMonth+1) + "-" + selectedDay;
			Button btn_fecha_seguro = (Button) findViewById(R.id.btn_fecha_seguro);
			btn_fecha_seguro.setText(vseguro);
		}
	};

	// Verifica la validación de la información recibida para guardar
	@Override
	public void despuesDeConsultar(String clave, String res) {
		if(clave.equals("guardado")) {
			if(res.equals("E01")) {
				Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
			} else {
				try{
					// A positive numeric reply is the id to continue with; zero, a negative number
					// or non-numeric text is shown as a save error.
					if(Integer.parseInt(res)>0) {
						siguiente(res);
					} else {
						Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
				}
			}
		} else if(clave.equals("datos")) {
			if(res.equals("no"))
				return;
			else {
				// -1 keeps trailing empty fields, such as an empty promotion code.
				String[] data = res.split(">", -1);
				
				// The reply must have at least eight fields in the order brand, plates, unit,
				// year, colour, site, date and code.
				marca.setText(data[0]);
				placas.setText(data[1]);
				unidad.setText(data[2]);
				// A year of "0" means none is stored, so anio keeps its empty hint instead of
				// showing 0.
				if(!data[3].equals("0"))
					anio.setText(data[3]);
				color.setText(data[4]);
				sitio.setText(data[5]);
				// "0000-00-00" means no date is stored, so the button keeps its label and vseguro
				// stays empty: the required-field check asks for a date.
				if(!data[6].equals("0000-00-00")) {
					btn_fecha_seguro.setText(data[6]);
					vseguro= data[6];
				}
				codPromo.setText(data[7]);
				
			}
		} else if (clave.equals("codigoPromocion")) {
			// Only "no" rejects the code; any other reply goes on to the full save.
			if(res.equals("no")){
				//Mostrar código de promoción incorrecto
				Toast.makeText(this, "El código de promoción no es válido", Toast.LENGTH_LONG).show();
				return;
			}
			else {
				// Request "2" saves the form as it stands when the code is confirmed, so later
				// edits are not included.
				ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(9);
				
				variables.add(new BasicNameValuePair("nv", "2"));
				variables.add(new BasicNameValuePair("id", getIntent().getExtras().getString("id")));
				variables.add(new BasicNameValuePair("marca", marca.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("placas", placas.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("unidad", unidad.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("anio", anio.getText().toString().trim()));
				variables.add(new BasicNameValuePair("color", color.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("sitio", sitio.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("codPromo", codPromo.getText().toString().trim().toUpperCase()));
				// The date is sent in the year-month-day form built by the picker or received from
				// the server.
				variables.add(new BasicNameValuePair("vseguro", vseguro.trim()));
						
				consultor = new ConsultaServidor(this, 
						ServicioWeb.servidor()+"/upfotop/GuardaNuevoOperador.php", variables, "guardado");
				consultor.ejecutar();
			}
		}
	}

	/**
	 * Opens NuevoOperadorActivity3, passing the id returned by the save.
	 */
	private void siguiente(String id) {
		Intent i = new Intent(this,NuevoOperadorActivity3.class);
		i.putExtra("id",id);
		startActivity(i);
	}

	//Restricciones :D
	// para el placas
	private InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			// The inserted text as a whole is refused when it matches blockCharacterSet or a run
			// of it, for example "-" or "-_".
			if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
			}
			for (int i = start; i < end; i++) {
              // Any character that is not a letter or digit refuses the whole insertion, so
              // pasting "AB 12" adds nothing because of the space.
              if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
              }
			}
			return null;
		}
     };
}
